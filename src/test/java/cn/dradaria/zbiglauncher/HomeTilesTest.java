/*
 * Robolectric tests of the home screen's own tiles, each driven the way a user would. Shared
 * helpers find a tile by its layout name across all pages, tap its image and idle the main looper,
 * describe the next started intent, and install fake launcher apps in the shadow package manager.
 * The tests cover the ChineseCalendar text, the clock tile, the torch driven through CameraUtil
 * with its state stored via LightView, the app tiles, back-to-Android, and the settings, SOS and
 * favourites tiles.
 */
package cn.dradaria.zbiglauncher;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import cn.dradaria.zbiglauncher.model.ViewWrapper;
import cn.dradaria.zbiglauncher.ui.LightView;
import cn.dradaria.zbiglauncher.ui.ScreenSlideActivity;
import cn.dradaria.zbiglauncher.util.CameraUtil;
import cn.dradaria.zbiglauncher.util.ChineseCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's own tiles, each tapped on the home screen as the host starts it. */
@RunWith(RobolectricTestRunner.class)
public class HomeTilesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Searches the pages in order and returns the first tile whose layout matches; throws an
     * AssertionError naming the layout when none does.
     */
    static View tile(Activity home, String layout) {
        ScreenSlideActivity launcher = (ScreenSlideActivity) home;
        for (int page = 0; page < launcher.getWorkspace().getChildCount(); page++) {
            for (ViewWrapper w : StartHome.getContainer(launcher.getWorkspace(), page).getViewWrapper()) {
                if (layout.equals(w.layout)) {
                    return w.view;
                }
            }
        }
        throw new AssertionError(layout);
    }

    static void tap(Activity home, String layout) {
        // The click goes to the tile's image view, not the tile itself; idling afterwards lets any
        // posted work finish before the caller checks.
        tile(home, layout).findViewById(R.id.image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String next(Activity home) {
        Intent intent = shadowOf(home).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName()
                : intent.getAction() + " " + intent.getType();
    }

    /** Installs launcher activities pkg.NameActivity labelled Name. */
    static void install(String pkg, String... names) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (String name : names) {
            // For example, install("p", "Camera") adds p.CameraActivity labelled Camera, with a
            // MAIN/LAUNCHER filter so that launcher queries find it.
            ComponentName cn = new ComponentName(pkg, pkg + "." + name + "Activity");
            shadowOf(pm).addActivityIfNotPresent(cn).nonLocalizedLabel = name;
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(pm).addIntentFilterForActivity(cn, filter);
        }
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void lunarDateOfANewYearAndOfALeapMonth() {
        Time time = new Time();
        // android.text.format.Time.set takes day, month, year with a zero-based month; this day is
        // expected to be a lunar new year.
        time.set(17, 1, 2026);
        assertEquals("丙午(马) 正月初一", new ChineseCalendar(ctx, time).getChineseDisplay());
        // This day is expected to fall on the first day of a lunar leap month, which the display
        // marks with 闰.
        time.set(25, 6, 2025);
        assertEquals("乙巳(蛇) 闰六月初一", new ChineseCalendar(ctx, time).getChineseDisplay());
    }

    @Test
    public void clockShowsTheTimeAndDatesAndFollowsTheTimeBroadcast() throws Exception {
        Activity home = StartHome.startHome();
        // Hours and the solar date follow the host's clock; the lunar date comes from Time, which
        // follows the device clock set here.
        SystemClock.setCurrentTimeMillis(new GregorianCalendar(2037, 1, 15, 10, 5).getTimeInMillis());
        // The time-changed broadcast makes the clock tile refresh from the clock that was just
        // set.
        ctx.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        View clock = tile(home, "time_weather_view_layout");
        assertEquals("丁巳(蛇) 正月初一", text(clock, R.id.lunar_calendar));
        // The tile is expected to show the month name and the weekday in US English; the weekday
        // goes into the temperature view.
        Date now = new Date();
        assertEquals(new SimpleDateFormat("MMMM d, yyyy", Locale.US).format(now), text(clock, R.id.solar_calendar));
        assertEquals(new SimpleDateFormat("EEEE", Locale.US).format(now), text(clock, R.id.temperature));
    }

    @Test
    public void torchTogglesTheFlashWithAClickAndStoresItsState() throws Exception {
        Activity home = StartHome.startHome();
        // Clearing the features means only those added below exist. Camera without flash gives the
        // hasFlashLight toast and leaves the camera unopened.
        shadowOf(ctx.getPackageManager()).clearSystemAvailableFeatures();
        addFeature(PackageManager.FEATURE_CAMERA);
        tapTorch(home);
        assertEquals(ctx.getString(R.string.hasFlashLight), ShadowToast.getTextOfLatestToast());
        assertEquals(null, CameraUtil.mCamera);

        // With a flash present, the first tap turns on torch mode, stores state 0 and plays the
        // key_click sound. The second tap turns the flash off, stores 1 and leaves mCamera null
        // again.
        addFeature(PackageManager.FEATURE_CAMERA_FLASH);
        tapTorch(home);
        assertEquals("torch", CameraUtil.mParameter.getFlashMode());
        assertEquals(0, LightView.getStateFromSetting(ctx));
        assertTrue(shadowOf(CameraUtil.mSp).wasResourcePlayed(R.raw.key_click));
        tapTorch(home);
        assertEquals("off", CameraUtil.mParameter.getFlashMode());
        assertEquals(1, LightView.getStateFromSetting(ctx));
        assertEquals(null, CameraUtil.mCamera);
    }

    private void addFeature(String name) {
        FeatureInfo feature = new FeatureInfo();
        feature.name = name;
        shadowOf(ctx.getPackageManager()).addSystemAvailableFeature(feature);
    }

    /** The torch works on a thread of its own, then hands back to the main one. */
    private void tapTorch(Activity home) throws Exception {
        ShadowToast.reset();
        // The stored state is read before the tap; polling stops once it changes or a toast
        // appears, for at most 100 tries of 20 ms each.
        int state = LightView.getStateFromSetting(ctx);
        tap(home, "v5light_view_layout");
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0
                && LightView.getStateFromSetting(ctx) == state; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void appTilesOpenTheInstalledAppOrSayItIsMissing() throws Exception {
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // with nothing installed each tile should show app_not_exist.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Activity home = StartHome.startHome();
        String[] tiles = {"camera_view_layout", "fmradio_view_layout", "music_view_layout",
                "gallery_view_layout"};
        for (String layout : tiles) {
            ShadowToast.reset();
            tap(home, layout);
            // The layout name is used as the assertion message, so a failure names the tile.
            assertEquals(layout, ctx.getString(R.string.app_not_exist), ShadowToast.getTextOfLatestToast());
        }

        install("com.example.cam", "Camera");
        install("com.example.radio", "FmRadio");
        install("com.example.player", "Music");
        install("com.example.photos", "Photos");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataType("image/*");
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(
                new ComponentName("com.example.photos", "com.example.photos.PhotosActivity"), view);
        String[] opened = {"com.example.cam.CameraActivity", "com.example.radio.FmRadioActivity",
                "com.example.player.MusicActivity", "android.intent.action.VIEW image/*"};
        for (int i = 0; i < tiles.length; i++) {
            tap(home, tiles[i]);
            assertEquals(opened[i], next(home));
        }
    }

    @Test
    public void backToAndroidTurnsTheTorchOffAndEndsTheLauncher() throws Exception {
        Activity home = StartHome.startHome();
        // The torch state is set to on (0) first, so the test can see back-to-Android set it to 1,
        // store lightClose under LIGHTHOME and kill its own process.
        LightView.setStateFromSetting(ctx, 0);
        // Unlike the other tiles, this one takes the click on the tile view itself.
        tile(home, "backtoandroid_view_layout").performClick();
        assertEquals(1, LightView.getStateFromSetting(ctx));
        assertEquals("lightClose", Settings.System.getString(ctx.getContentResolver(), LightView.LIGHTHOME));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void settingsSosAndFavouritesOpenTheirScreens() throws Exception {
        Activity home = StartHome.startHome();
        String ui = "cn.dradaria.zbiglauncher.ui.";
        tap(home, "settings_view_layout");
        assertEquals(ui + "SettingActivity", next(home));
        tap(home, "contact_add_layout");
        assertEquals(ui + "FavoriteContactActivity", next(home));

        // No SOS number yet: the alert offers the SOS set-up screen.
        tap(home, "sos_view_layout");
        View alert = ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
        assertEquals(ctx.getString(R.string.sos_title), ((TextView) alert).getText().toString());
        // button1 is the positive button of the SOS alert; it opens the SOS set-up screen.
        alert.getRootView().findViewById(R.id.button1).performClick();
        assertEquals(ui + "SosSetActivity", next(home));

        // Once call_number is stored, the SOS tile goes straight to SosActivity; commit writes
        // synchronously, so the next tap sees the number.
        ctx.getSharedPreferences("SosSettinginfo", Context.MODE_PRIVATE).edit()
                .putString("call_number", "110").commit();
        tap(home, "sos_view_layout");
        assertEquals(ui + "SosActivity", next(home));
    }
}
