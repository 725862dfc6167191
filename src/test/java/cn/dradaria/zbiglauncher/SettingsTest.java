/*
 * Exercises the settings screen and the about, speech and feedback screens it opens, reaching each
 * one as a user would. openSettings taps the home tile, and follow builds whatever activity the
 * last screen started, using that exact intent. A StandInServer on port 80, rooted in a class-wide
 * temporary folder, answers version checks from the files serveVersion writes and records feedback
 * posts. waitFor polls a condition while draining the main looper, so any assertion on a toast or
 * dialog that follows a network call must go through it.
 */
package cn.dradaria.zbiglauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.zbiglauncher.ui.*;
import cn.dradaria.zbiglauncher.util.ClassUtil;
import cn.dradaria.zbiglauncher.util.DeviceInfo;
import cn.dradaria.zbiglauncher.util.SharedFileUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

/** Settings and the screens it opens, against the stand-in update and feedback server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * As a class rule, the folder exists before startServer runs and lasts until every test in the
     * class has finished.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    /**
     * Shared by all tests; the test that stops it must start it again before it ends.
     */
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Files written under the folder root are what the server serves.
        server = new StandInServer(folder.getRoot(), 80);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Writes the version file that CheckVersion (BigLauncher) or CheckTts (Ffly) reads. */
    private static void serveVersion(String app, int verCode) throws Exception {
        // The path under the root is the one the version check reads. The JSON gives verName as
        // N.0 and verCode as a quoted string, so serveVersion("BigLauncher", 2) offers version 2.0
        // against the installed 1.0.
        File file = new File(folder.getRoot(), "app/apk/beanApp/" + app + "/ver.info");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "{\"appname\":\"" + app + "\",\"apkname\":\"" + app
                + ".apk\",\"verName\":\"" + verCode + ".0\",\"verCode\":\"" + verCode + "\"}");
    }

    /** Starts the home screen and taps its settings tile (page 2). */
    private static SettingActivity openSettings() throws Exception {
        ScreenSlideActivity home = (ScreenSlideActivity) StartHome.startHome();
        home.getWorkspace().findViewById(R.id.icon_setting).findViewById(R.id.image).performClick();
        return follow(home, SettingActivity.class);
    }

    /** Starts the screen that {@code from} asked for, with the intent it sent. */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Fails unless the next started activity is of the expected class. The same intent is then
        // reused, so its action and extras reach the new screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static <T extends Activity> T open(Activity from, int row, Class<T> type) {
        // row is the id of the view to click.
        from.findViewById(row).performClick();
        return follow(from, type);
    }

    /** Lets the background task and the main looper run until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        // At most 300 rounds of 20 ms, about 6 s; the final assert fails the test if the condition
        // never held.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void waitForToast(int text) throws Exception {
        String expected = RuntimeEnvironment.getApplication().getString(text);
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static boolean showing(Class<?> type) {
        // Only the most recent dialog counts, so an older dialog that is still showing does not
        // satisfy the check.
        return type.isInstance(ShadowDialog.getLatestDialog())
                && ShadowDialog.getLatestDialog().isShowing();
    }

    private static int stored(String key) {
        // -1 marks a key that was never stored.
        return SharedFileUtil.getIntValue(RuntimeEnvironment.getApplication(), key, -1);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void wifiAndMobileDataSwitches() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(false);
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        // Registers the manager for the default data subscription, so the app's data-state lookup
        // reaches the same shadow whose data flag the test sets.
        shadowOf(phone).setTelephonyManagerForSubscriptionId(
                SubscriptionManager.getDefaultDataSubscriptionId(), phone);
        shadowOf(phone).setDataEnabled(true);
        SettingActivity settings = openSettings();

        NubiaSwitch wifiSwitch = settings.findViewById(R.id.wifi_net_switch);
        assertFalse(wifiSwitch.isChecked());
        wifiSwitch.performClick();
        assertTrue(wifi.isWifiEnabled());
        settings.findViewById(R.id.wifi_set).performClick();
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS,
                shadowOf(settings).getNextStartedActivity().getAction());

        // The switch shows the system's mobile data state, read again on every resume.
        NubiaSwitch mobile = settings.findViewById(R.id.mobile_net_switch);
        assertTrue(mobile.isChecked());
        shadowOf(phone).setDataEnabled(false);
        // onResume is called by reflection because follow keeps no lifecycle controller for the
        // activity it builds.
        ReflectionHelpers.callInstanceMethod(settings, "onResume");
        assertFalse(mobile.isChecked());
    }

    @Test
    public void fontSizeIsStoredAndShownOnTheNextScreens() throws Exception {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.font_size_set).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The size list is the first child of the dialog's custom area. Position 2 is the very
        // large size, stored as index 2 together with its theme.
        ListView list = (ListView) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
        list.performItemClick(null, 2, 2);

        assertEquals(2, stored("font_size"));
        assertEquals(R.style.veryLargeTextSizeTheme, stored("font_size_theme"));
        // Choosing a size finishes settings and restarts it, so the next screen picks up the new
        // theme.
        assertTrue(settings.isFinishing());
        SettingActivity reloaded = follow(settings, SettingActivity.class);
        assertEquals("Very large", text(reloaded, R.id.font_size_state));
        AppAboutActivity about = open(reloaded, R.id.appabout_set, AppAboutActivity.class);
        assertEquals(about.getResources().getDimension(R.dimen.very_large_large_textSize),
                ((TextView) about.findViewById(R.id.about_version)).getTextSize(), 0.01f);
    }

    @Test
    public void settingsRowsStartTheirScreensAndExitEndsTheLauncher() throws Exception {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.safe_set).performClick();
        assertEquals(SosSetActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.android_set).performClick();
        assertEquals(android.provider.Settings.ACTION_SETTINGS,
                shadowOf(settings).getNextStartedActivity().getAction());
        settings.findViewById(R.id.wallpaper_set).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SET_WALLPAPER,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        settings.findViewById(R.id.exit_launcher_set).performClick();
        assertTrue(settings.isFinishing());
        // Exit finishes the screen and kills this process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aboutNewerVersionOffersTheUpdate() throws Exception {
        serveVersion("BigLauncher", 2);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppAboutActivity about = open(openSettings(), R.id.appabout_set, AppAboutActivity.class);
        // The installed version is 1.0, so a served verCode of 2 is newer.
        assertEquals("ZBigLauncher 1.0", text(about, R.id.about_version));

        about.findViewById(R.id.versionupdate).performClick();
        // The progress dialog shows while the check runs; the update dialog takes its place once
        // the response arrives.
        assertTrue(showing(ProgressDialog.class));
        waitFor(() -> showing(ZBiglauncherDialog.class));
        ShadowDialog.getLatestDialog().findViewById(R.id.update).performClick();
        // The download address is built from the update host, the directory of ver.info and the
        // apkname field.
        assertEquals("http://update.example/app/apk/beanApp/BigLauncher/BigLauncher.apk",
                shadowOf(about).getNextStartedActivity().getDataString());
    }

    @Test
    public void aboutSameVersionNoStorageAndServerDown() throws Exception {
        serveVersion("BigLauncher", 1);
        AppAboutActivity about = open(openSettings(), R.id.appabout_set, AppAboutActivity.class);
        about.findViewById(R.id.versionupdate).performClick();
        // Equal versions end with the up-to-date toast.
        waitForToast(R.string.nowVersion);

        // The second check shows its progress dialog again.
        serveVersion("BigLauncher", 2);
        // A newer version with no external storage ends with the noCash toast, because there is
        // nowhere to put the download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        about.findViewById(R.id.versionupdate).performClick();
        assertTrue(showing(ProgressDialog.class));
        waitForToast(R.string.noCash);

        // With the server down the check fails with the network error. The finally block restarts
        // the server, because the later tests share it.
        server.stop();
        try {
            about.findViewById(R.id.versionupdate).performClick();
            waitForToast(R.string.ERROR_NETWORK);
        } finally {
            startServer();
        }
    }

    private static TtsSetActivity openTts() throws Exception {
        return open(openSettings(), R.id.tts_set, TtsSetActivity.class);
    }

    @Test
    public void ttsSwitchesWithTheSpeechApp() throws Exception {
        // Installing the speech package is what lets the switches turn on.
        PackageInfo speech = new PackageInfo();
        speech.packageName = "com.iflytek.speechcloud";
        speech.applicationInfo = new android.content.pm.ApplicationInfo();
        speech.applicationInfo.packageName = speech.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(speech);
        TtsSetActivity tts = openTts();

        tts.findViewById(R.id.tts_launcher_layout).performClick();
        assertTrue(((NubiaSwitch) tts.findViewById(R.id.tts_launcher_switch)).isChecked());
        assertEquals(1, stored(TtsSetActivity.TTS_LAUCHER));
        tts.findViewById(R.id.tts_phone_sms_switch).performClick();
        assertEquals(1, stored(TtsSetActivity.TTS_PHONE_SMS));
    }

    @Test
    public void ttsWithoutTheSpeechAppOffersItAndKeepsTheSwitchesOff() throws Exception {
        // Without the speech package, clicking the row warns with a toast and offers the Ffly
        // download from the served version 2; closing that dialog hides it.
        serveVersion("Ffly", 2);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TtsSetActivity tts = openTts();
        tts.findViewById(R.id.tts_launcher_layout).performClick();
        assertEquals(tts.getString(R.string.uninstall_tts), ShadowToast.getTextOfLatestToast());
        waitFor(() -> showing(ZBiglauncherDialog.class));
        Dialog update = ShadowDialog.getLatestDialog();
        update.findViewById(R.id.tuichu).performClick();
        assertFalse(update.isShowing());

        NubiaSwitch launcher = tts.findViewById(R.id.tts_launcher_switch);
        // The switch stays off and stores 0, and it opens a new update dialog, which the last wait
        // tells apart from the one already closed.
        launcher.performClick();
        assertFalse(launcher.isChecked());
        assertEquals(0, stored(TtsSetActivity.TTS_LAUCHER));
        waitFor(() -> showing(ZBiglauncherDialog.class) && ShadowDialog.getLatestDialog() != update);
    }

    private static UserFeedBackActivity feedback(Intent intent, String content, String email) {
        // Builds a new form from the same intent each time, fills both fields and sends at once.
        UserFeedBackActivity form = Robolectric.buildActivity(UserFeedBackActivity.class, intent)
                .setup().get();
        ((TextView) form.findViewById(R.id.user_feedback_content_edit)).setText(content);
        ((TextView) form.findViewById(R.id.user_feedback_email_edit)).setText(email);
        form.findViewById(R.id.user_feedback_send).performClick();
        return form;
    }

    @Test
    public void feedbackChecksTheInputAndSendsTheForm() throws Exception {
        AppAboutActivity about = open(openSettings(), R.id.appabout_set, AppAboutActivity.class);
        about.findViewById(R.id.userfeedback).performClick();
        Intent intent = shadowOf(about).getNextStartedActivity();
        assertEquals(UserFeedBackActivity.class.getName(), intent.getComponent().getClassName());
        int before = server.received().size();

        // Blank content and a malformed email address are rejected on the device. The unchanged
        // count of received posts shows that neither request reached the server.
        feedback(intent, "  ", "me@example.com");
        waitForToast(R.string.contentError);
        feedback(intent, "Bigger text please", "me@@example");
        waitForToast(R.string.emailError);
        assertEquals(before, server.received().size());

        // The overridden build property must reach the form's release_version field; the last two
        // asserts read it directly through ClassUtil and DeviceInfo.
        ShadowSystemProperties.override("ro.build.internal.id", "B42");
        UserFeedBackActivity form = feedback(intent, "Bigger text please", "me@example.com");
        assertEquals(View.VISIBLE, form.findViewById(R.id.progress).getVisibility());
        waitForToast(R.string.SUBMIT_SUCCESS);
        Map<String, String> sent = server.received().get(before);
        assertEquals("Bigger text please", sent.get("content"));
        assertEquals("1.0", sent.get("app_version"));
        assertEquals("B42", sent.get("release_version"));
        assertEquals("B42", ClassUtil.getSystemProperties(
                ClassUtil.createClassObject("android.os.SystemProperties"), "ro.build.internal.id"));
        assertEquals("B42", new DeviceInfo().getBuildId());
    }
}
