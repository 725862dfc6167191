package cn.dradaria.zbiglauncher;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.dradaria.zbiglauncher.model.ViewWrapper;
import cn.dradaria.zbiglauncher.ui.AppPickActivity;
import cn.dradaria.zbiglauncher.ui.ScreenSlideActivity;
import cn.dradaria.zbiglauncher.ui.ScreenWorkspace;

import static cn.dradaria.zbiglauncher.HomeTilesTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App tiles: tapping one, adding them through the picker, deleting one. */
// Tall enough for the picker to show all its rows.
@Config(qualifiers = "h1000dp")
@RunWith(RobolectricTestRunner.class)
public class AppTilesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager pm = shadowOf(ctx.getPackageManager());

    private void install(String pkg, String... labels) throws Exception {
        for (String label : labels) {
            ComponentName cn = new ComponentName(pkg, pkg + "." + label + "Activity");
            pm.addActivityIfNotPresent(cn).nonLocalizedLabel = label;
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(cn, filter);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the add tile and waits for the picker to list the apps. */
    private static ListView openPicker(Activity home) throws Exception {
        ScreenWorkspace ws = ((ScreenSlideActivity) home).getWorkspace();
        StartHome.getContainer(ws, ws.getChildCount() - 1).getViewWrapper().get(0).view
                .findViewById(R.id.image).performClick();
        Activity pick = Robolectric.buildActivity(AppPickActivity.class, next(home)).setup().get();
        for (int i = 0; i < 200 && pick.findViewById(R.id.applist) == null; i++) {
            Thread.sleep(20);
            idle();
        }
        idle();
        return (ListView) pick.findViewById(R.id.applist);
    }

    /** The picker's rows: label, then * when checked. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.tvAppName)).getText()
                    + (((Checkable) row).isChecked() ? "*" : ""));
        }
        return rows;
    }

    private static void tapRows(ListView list, int... rows) {
        for (int row : rows) {
            list.getChildAt(row).performClick();
        }
    }

    /** Taps OK; the home reloads, and the home it starts is returned once it has bound. */
    private static Activity ok(ListView list, Activity home) throws Exception {
        ((Activity) list.getContext()).findViewById(R.id.choiceok).performClick();
        idle();
        assertTrue(home.isFinishing());
        Activity again = Robolectric.buildActivity(ScreenSlideActivity.class, next(home)).setup().get();
        ScreenWorkspace ws = ((ScreenSlideActivity) again).getWorkspace();
        for (int i = 0; i < 200 && StartHome.getContainer(ws, 0).getChildCount() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        idle();
        return again;
    }

    /** Each page's tiles, by label. */
    private static List<List<String>> pages(Activity home) {
        ScreenWorkspace ws = ((ScreenSlideActivity) home).getWorkspace();
        List<List<String>> pages = new ArrayList<List<String>>();
        for (int page = 0; page < ws.getChildCount(); page++) {
            List<String> tiles = new ArrayList<String>();
            for (ViewWrapper w : StartHome.getContainer(ws, page).getViewWrapper()) {
                tiles.add(StartHome.getLabel(w.view));
            }
            pages.add(tiles);
        }
        return pages;
    }

    @Test
    public void appTileLaunchesItsAppOrSaysItIsMissing() throws Exception {
        install("com.example.notes", "Notes");
        Activity home = StartHome.startHome();
        HomeTilesTest.tap(home, "app_item_view_layout");
        assertEquals(new ComponentName(ctx, "cn.dradaria.zbiglauncher.ui.PhoneRecordActivity2"),
                next(home).getComponent());

        ListView list = openPicker(home);
        tapRows(list, 0);
        home = ok(list, home);
        HomeTilesTest.tap(home, "app_item_view_layout");
        assertEquals("com.example.notes.NotesActivity", next(home).getComponent().getClassName());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        pm.removePackage("com.example.notes");
        HomeTilesTest.tap(home, "app_item_view_layout");
        assertEquals(ctx.getString(R.string.app_not_exist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedAppsInTheOrderDraggedBecomeTilesAfterTheFixedOnes() throws Exception {
        install("com.example.notes", "Notes");
        install("com.example.maps", "Maps");
        Activity home = StartHome.startHome();
        ListView list = openPicker(home);
        // The launcher itself is left out.
        assertEquals(Arrays.asList("Maps", "Notes"), rows(list));

        // Nothing checked: OK only says so.
        ((Activity) list.getContext()).findViewById(R.id.choiceok).performClick();
        assertEquals(ctx.getString(R.string.select_none), ShadowToast.getTextOfLatestToast());
        assertFalse(((Activity) list.getContext()).isFinishing());

        tapRows(list, 0, 1, 1);
        assertEquals(Arrays.asList("Maps*", "Notes"), rows(list));
        tapRows(list, 1);
        drag(list, 1, 0);
        assertEquals(Arrays.asList("Notes*", "Maps*"), rows(list));

        home = ok(list, home);
        assertEquals(Arrays.asList(
                Arrays.asList("Music", "Radio", "Torch", "Settings", "Notes", "Maps"),
                Arrays.asList("Add apps", "Android")), pages(home).subList(1, 3));
        assertEquals(2, ((ScreenSlideActivity) home).getWorkspace().getCurrentScreen());
    }

    /** Long press on a row, move to another, lift. */
    private static void drag(ListView list, int from, int to) {
        View a = list.getChildAt(from), b = list.getChildAt(to);
        long t = SystemClock.uptimeMillis();
        float x = a.getWidth() / 2f, y = (a.getTop() + a.getBottom()) / 2f;
        float y2 = (b.getTop() + b.getBottom()) / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_MOVE, x, y2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, x, y2, 0));
        idle();
    }

    @Test
    public void placedAppsComeFirstCheckedAndAPickFromManyPagesDropsTheEmptiedOnes() throws Exception {
        install("com.example.tools", "Ruler", "Level", "Torch2");
        install("com.example.games", "Chess", "Go", "Cards", "Dice", "Quiz");
        Activity home = StartHome.startHome();
        ListView list = openPicker(home);
        tapRows(list, 0, 1, 2, 3, 4, 5, 6, 7);
        home = ok(list, home);
        assertEquals(4, pages(home).size());

        // The apps of one package come back in their tiles' order.
        list = openPicker(home);
        assertEquals(Arrays.asList("Cards*", "Chess*", "Dice*"), rows(list).subList(0, 3));
        tapRows(list, 1, 2, 3, 4, 5, 6, 7);
        ((Activity) list.getContext()).findViewById(R.id.choiceok).performClick();
        idle();
        assertEquals(2, ((ScreenSlideActivity) home).getWorkspace().getChildCount());
    }

    @Test
    public void deletingAnAppTileMovesTheLaterTilesBack() throws Exception {
        Activity home = StartHome.startHome();
        HomeTilesTest.tile(home, "app_item_view_layout").findViewById(R.id.image).performLongClick();
        View alert = ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
        assertEquals(ctx.getString(R.string.app_add_del), ((TextView) alert).getText().toString());
        alert.getRootView().findViewById(R.id.button1).performClick();
        idle();
        assertTrue(home.isFinishing());
        Activity again = Robolectric.buildActivity(ScreenSlideActivity.class, next(home)).setup().get();
        for (int i = 0; i < 200 && pages(again).get(0).isEmpty(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(Arrays.asList(
                Arrays.asList("Music", "Radio", "Torch", "Settings", "Messages", "Add apps"),
                Arrays.asList("Android")), pages(again).subList(1, 3));
    }
}
