/*
 * Tests the emergency feature: the home tile; SosSetActivity, which stores numbers, message text
 * and the location setting in the SosSettinginfo preferences; and SosActivity, which sounds an
 * alarm, counts down, then calls and texts. HostGeocoder replaces Android's Geocoder so that
 * look-ups return whatever addresses a test adds. setUp resets that list, registers an SMS service
 * so SmsManager can split messages, gives every media source a length and keeps the latest
 * MediaPlayer in alarm. Tests write the preferences before building an activity, because the
 * screens read them when they are created.
 */
package cn.dradaria.zbiglauncher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.android.internal.telephony.ISms;

import cn.dradaria.zbiglauncher.model.ViewWrapper;
import cn.dradaria.zbiglauncher.ui.NubiaSwitch;
import cn.dradaria.zbiglauncher.ui.ScreenSlideActivity;
import cn.dradaria.zbiglauncher.ui.SosActivity;
import cn.dradaria.zbiglauncher.ui.SosSetActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SosTest.HostGeocoder.class)
public class SosTest {

    /** The host's geocoder: answers every look-up with the addresses a test gives it. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * Static, so the shadow instance Robolectric creates and the tests share one list;
         * getFromLocation hands back this same list, and setUp replaces it for each test.
         */
        static List<Address> addresses = new ArrayList<Address>();

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as present so that the app goes on with the look-up.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // The coordinates and max are ignored, and an empty list is the no-address case.
            return addresses;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences sos = context.getSharedPreferences("SosSettinginfo", 0);
    private MediaPlayer alarm;

    @Before
    public void setUp() {
        HostGeocoder.addresses = new ArrayList<Address>();
        // The phone's SMS service, which SmsManager.divideMessage asks; with a binder, so that
        // TelephonyManager keeps it.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
        // Every data source gets a 1000 ms duration, so the alarm can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Keeps each new player, so tests can ask whether the alarm is playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> alarm = player);
    }

    @Test
    public void sosTileOpensTheSettingsWithoutANumberAndTheAlarmWithOne() throws Exception {
        Activity home = StartHome.startHome();
        ViewWrapper tile = null;
        for (ViewWrapper w : StartHome.getContainer(((ScreenSlideActivity) home).getWorkspace(), 0)
                .getViewWrapper()) {
            // Cell (0, 1) on page 0 holds the SOS tile.
            if (w.cellX == 0 && w.cellY == 1) tile = w;
        }
        assertEquals("sos_view_layout", tile.layout);
        tile.view.findViewById(R.id.image).performClick();
        // With no call number stored, the tile asks first, and confirming opens the settings.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        assertEquals(SosSetActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // commit writes the number at once, before the next click reads it.
        sos.edit().putString("call_number", "13800138000").commit();
        tile.view.findViewById(R.id.image).performClick();
        assertEquals(SosActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void numbersAndTextAreEditedStoredAndShown() {
        SosSetActivity set = Robolectric.buildActivity(SosSetActivity.class).setup().get();
        assertEquals(context.getString(R.string.sos_unsetting), text(set, R.id.call_nub_set_setting));
        assertEquals(context.getString(R.string.sms_dafult_text), text(set, R.id.sms_txt_set_setting));
        // Each row opens a dialog; confirming it stores the value and refreshes the text shown on
        // the row.
        edit(set, R.id.call_nub_set, "13800138000");
        edit(set, R.id.sms_nub_set, "13900139000");
        edit(set, R.id.sms_txt_set, "Help, I fell");
        assertEquals("13800138000", sos.getString("call_number", null));
        assertEquals("13900139000", sos.getString("sms_number", null));
        assertEquals("Help, I fell", sos.getString("sms_text", null));
        assertEquals("13800138000", text(set, R.id.call_nub_set_setting));
        assertEquals("13900139000", text(set, R.id.sms_nub_set_setting));
        assertEquals("Help, I fell", text(set, R.id.sms_txt_set_setting));
    }

    @Test
    public void locationSwitchStoresTheHostsAddressOrSaysItFoundNone() throws Exception {
        SosSetActivity set = Robolectric.buildActivity(SosSetActivity.class).setup().get();
        NubiaSwitch location = (NubiaSwitch) set.findViewById(R.id.des_open_set_switch);
        // First press, with no GPS fix: after the wait the row says no location was found and the
        // switch stays off.
        location.performClick();
        waitUntilClickable(location);
        assertEquals(context.getString(R.string.sos_not_des), text(set, R.id.des_open_set_setting));
        assertFalse(location.isChecked());

        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With GPS enabled, a last known fix and one geocoded address, the second press turns the
        // switch on and stores on under des_open and the first address line under addstr.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address address = new Address(Locale.US);
        address.setLocality("Beijing");
        address.setAddressLine(0, "1 Chang'an Avenue, Beijing");
        HostGeocoder.addresses.add(address);
        location.performClick();
        waitUntilClickable(location);
        assertEquals(context.getString(R.string.sos_yes_des), text(set, R.id.des_open_set_setting));
        assertTrue(location.isChecked());
        assertEquals("on", sos.getString("des_open", null));
        assertEquals("1 Chang'an Avenue, Beijing",
                context.getSharedPreferences("shared_file", 0).getString("addstr", null));
    }

    @Test
    public void countdownEndsInTheCallAndTheSmsWithTheAddress() throws Exception {
        sos.edit().putString("call_number", "13800138000").putString("sms_number", "13900139000")
                .putString("des_open", "on").commit();
        // The long address pushes the message past the length of one SMS, which the parts check
        // below relies on.
        String street = "Room 1203, Building 5, Garden Estate, 88 North Third Ring Road East, "
                + "Chaoyang District, Beijing";
        context.getSharedPreferences("shared_file", 0).edit().putString("addstr", street).commit();
        ActivityController<SosActivity> controller =
                Robolectric.buildActivity(SosActivity.class).setup();
        SosActivity alarmScreen = controller.get();
        assertTrue(alarm.isPlaying());
        // Ten seconds on the main looper runs the countdown out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The screen stays until its receiver has placed the call.
        assertTrue(!alarmScreen.isFinishing()
                || shadowOf(alarmScreen).peekNextStartedActivity() != null);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Another test class may have sent through the same SmsManager before.
        for (int i = 0; i < 200 && (sms.getLastSentMultipartTextMessageParams() == null
                || !"13900139000".equals(sms.getLastSentMultipartTextMessageParams().getDestinationAddress())); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // A finishing screen is destroyed through the controller, so its lifecycle completes
            // while the loop waits up to 200 × 50 ms for the send to the SMS number.
            if (alarmScreen.isFinishing() && !alarmScreen.isDestroyed()) controller.destroy();
        }
        Intent call = shadowOf(alarmScreen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800138000", call.getDataString());
        assertEquals("13900139000", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        List<String> parts = sms.getLastSentMultipartTextMessageParams().getParts();
        assertTrue(parts.size() > 1);
        // The message is the default text, then the position label, then the stored address,
        // joined with no separator and split across parts.
        assertEquals(context.getString(R.string.sms_dafult_text)
                + context.getString(R.string.sms_dafult_text_position) + street, String.join("", parts));
    }

    @Test
    public void callAndSmsButtonsActAtOnceUnlessInAirplaneMode() {
        // 112 again uses the emergency call action; the call button acts at once and closes the
        // screen.
        sos.edit().putString("call_number", "112").putString("sms_number", "13900139000").commit();
        SosActivity first = Robolectric.buildActivity(SosActivity.class).setup().get();
        first.findViewById(R.id.sos_phone).performClick();
        Intent call = shadowOf(first).getNextStartedActivity();
        assertEquals("android.intent.action.CALL_EMERGENCY", call.getAction());
        assertEquals("tel:112", call.getDataString());
        assertTrue(first.isFinishing());

        SosActivity second = Robolectric.buildActivity(SosActivity.class).setup().get();
        second.findViewById(R.id.sos_sms).performClick();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        assertEquals("13900139000", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        // Without des_open set, the message is only the default text, sent as a single part.
        assertEquals(List.of(context.getString(R.string.sms_dafult_text)),
                sms.getLastSentMultipartTextMessageParams().getParts());
        // A text of more than one SMS goes out whole, in parts, also without the location.
        String help = "我在家里摔倒了，起不来，请马上给我打电话，或者叫邻居来帮我开门。".repeat(3);
        sos.edit().putString("sms_text", help).commit();
        Robolectric.buildActivity(SosActivity.class).setup().get().findViewById(R.id.sos_sms).performClick();
        assertTrue(sms.getLastSentMultipartTextMessageParams().getParts().size() > 1);
        assertEquals(help, String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));

        // Clearing the last params first lets the assertNull below show that nothing was sent in
        // airplane mode.
        sms.clearLastSentMultipartTextMessageParams();
        // A device reads this System key from Global; Robolectric keeps the two apart.
        Settings.System.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        SosActivity third = Robolectric.buildActivity(SosActivity.class).setup().get();
        third.findViewById(R.id.sos_sms).performClick();
        assertNull(sms.getLastSentMultipartTextMessageParams());
        assertEquals(context.getString(R.string.sos_air), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void voiceButtonPausesAndResumesTheAlarmAndCancelOrBackCloseIt() {
        SosActivity screen = Robolectric.buildActivity(SosActivity.class).setup().get();
        // The voice button toggles: the first press pauses the alarm and relabels the button, and
        // the second press plays it again.
        screen.findViewById(R.id.voicecheckout).performClick();
        assertFalse(alarm.isPlaying());
        assertEquals(context.getString(R.string.sos_voice_open), text(screen, R.id.voicetv));
        screen.findViewById(R.id.voicecheckout).performClick();
        assertTrue(alarm.isPlaying());
        assertEquals(context.getString(R.string.sos_voice), text(screen, R.id.voicetv));
        screen.findViewById(R.id.soscancel).performClick();
        assertTrue(screen.isFinishing());

        SosActivity again = Robolectric.buildActivity(SosActivity.class).setup().get();
        // onKeyDown is called directly; back closes the screen just as cancel does.
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(again.isFinishing());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void edit(Activity activity, int row, String value) {
        activity.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText(value);
        dialog.findViewById(R.id.button1).performClick();
    }

    /** The switch is not clickable while SosSetActivity waits 10 s for the location. */
    private static void waitUntilClickable(NubiaSwitch location) throws InterruptedException {
        // Up to 300 × 50 ms, about 15 s, which covers the activity's 10 s wait. No assert follows,
        // so each caller checks the outcome itself.
        for (int i = 0; i < 300 && !location.isClickable(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
