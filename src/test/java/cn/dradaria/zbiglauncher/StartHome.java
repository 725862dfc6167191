/*
 * Boots the launcher's home screen under Robolectric with native graphics and reports what it
 * shows. startHome resolves the MAIN + HOME activity through the package manager, builds
 * ScreenSlideActivity from that intent and pumps the main looper until the first page's container
 * has tiles. Other tests reuse startHome, getContainer and getLabel. The start test walks every
 * workspace page and prints each tile's cell, layout and label, then renders the decor view into a
 * bitmap saved as target/home.png.
 */
package cn.dradaria.zbiglauncher;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import cn.dradaria.zbiglauncher.model.ViewWrapper;
import cn.dradaria.zbiglauncher.ui.ScreenSlideActivity;
import cn.dradaria.zbiglauncher.ui.ScreenWorkspace;
import cn.dradaria.zbiglauncher.ui.ViewItemContainer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (mvn -Pstart test): does the host's part. It resolves the manifest's HOME
 * activity, starts it in the app's own process, lets the model load and bind, writes
 * target/home.png and prints each page's tiles.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHome {

    @Test
    public void start() throws Exception {
        Activity home = startHome();
        ScreenWorkspace workspace = ((ScreenSlideActivity) home).getWorkspace();
        // Each child of the workspace is one page, and getContainer reaches the tile container
        // inside it.
        for (int page = 0; page < workspace.getChildCount(); page++) {
            System.out.println("Page " + (page + 1) + ":");
            for (ViewWrapper wrapper : getContainer(workspace, page).getViewWrapper()) {
                System.out.println("  (" + wrapper.cellX + "," + wrapper.cellY + ") "
                        + wrapper.layout + ": " + getLabel(wrapper.view));
            }
        }
        View decor = home.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so drawing must come after setup has
        // measured the window; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/home.png");
    }

    public static Activity startHome() throws Exception {
        // Page 0 leaves the choice of page to the activity.
        return startHome(0);
    }

    /**
     * Starts the activity that answers MAIN + HOME, on the 1-based page given (0: the default),
     * and waits until the model has bound.
     */
    public static Activity startHome(int currentScreen) throws Exception {
        // The device's clock shows the real time.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        // Naming the resolved component makes the intent explicit, so it matches what the HOME
        // query picked.
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        intent.putExtra("currentScreen", currentScreen);
        // setup() runs the activity through create, start and resume, so the workspace exists when
        // this returns.
        Activity home = Robolectric.buildActivity(ScreenSlideActivity.class, intent).setup().get();
        ScreenWorkspace workspace = ((ScreenSlideActivity) home).getWorkspace();
        // The model binds through callbacks posted to the main looper, so each pass sleeps and
        // then idles the looper: up to 200 passes of 50 ms, about 10 s. If page one never fills,
        // the loop ends and the activity is returned anyway.
        for (int i = 0; i < 200 && getContainer(workspace, 0).getChildCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // A last idle runs callbacks posted after the first tile appeared, so the other pages are
        // bound too.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return home;
    }

    public static ViewItemContainer getContainer(ScreenWorkspace workspace, int page) {
        // Each page is a ViewGroup whose first child is the tile container. The casts throw if the
        // page is laid out differently.
        return (ViewItemContainer) ((android.view.ViewGroup) workspace.getChildAt(page))
                .getChildAt(0);
    }

    public static String getLabel(View tile) {
        // Ordinary tiles hold their label in R.id.text, and the clock tile holds it in
        // R.id.current_time. A tile with neither fails with a NullPointerException at getText.
        TextView text = (TextView) tile.findViewById(R.id.text);
        if (text == null) {
            text = (TextView) tile.findViewById(R.id.current_time);
        }
        return text.getText().toString();
    }
}
