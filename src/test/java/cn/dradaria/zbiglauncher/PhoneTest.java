/*
 * Drives the launcher's phone screens under Robolectric against two content providers that setUp
 * registers for every test: a SQLite call log that notifies observers after each write, and a
 * contacts provider with one fixed contact. Each test builds PhoneRecordActivity2,
 * PhoneDialActivity or the home screen, acts through clicks, and checks the started intents, the
 * list rows or the stored settings. The screens load data on worker threads, so open and settle
 * sleep and drain the main looper before any assertion. setUp must run first, so that both
 * providers and the clock are in place.
 */
package cn.dradaria.zbiglauncher;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import cn.dradaria.zbiglauncher.model.CallUnreadNumObserver;
import cn.dradaria.zbiglauncher.model.ViewWrapper;
import cn.dradaria.zbiglauncher.ui.PhoneDialActivity;
import cn.dradaria.zbiglauncher.ui.PhoneRecordActivity2;
import cn.dradaria.zbiglauncher.ui.ScreenSlideActivity;
import cn.dradaria.zbiglauncher.util.SharedFileUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest {

    /** The call log: one in-memory table that tells observers of every change. */
    public static class CallLogProvider extends ContentProvider {
        /**
         * Each test registers a fresh provider instance in setUp, so rows never carry over between
         * tests.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path makes an in-memory database that lasts only as long as this object.
            db = SQLiteDatabase.create(null);
            // The columns match the CallLog.Calls names the tests write. The new column defaults
            // to 0, so a row counts as read unless addCall passes 1.
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER,"
                    + " date INTEGER, name TEXT, new INTEGER DEFAULT 0)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String order) {
            // The URI is ignored: every query reads the one table, with the caller's projection,
            // selection and sort order passed to SQLite unchanged and with no grouping.
            return db.query("calls", p, s, a, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // db.insert returns the new row id, or -1 when the insert fails, and that id is
            // appended to the table URI to form the returned row URI.
            return changed(uri, ContentUris.withAppendedId(uri, db.insert("calls", null, values)));
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return changed(uri, db.update("calls", values, s, a));
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return changed(uri, db.delete("calls", s, a));
        }

        /**
         * Notifies the table URI rather than the row URI, so observers registered on
         * Calls.CONTENT_URI hear every change; the result passes through unchanged, which keeps
         * each write method to one line.
         */
        private <T> T changed(Uri uri, T result) {
            getContext().getContentResolver().notifyChange(uri, null);
            return result;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** Contacts: Alice, 13800138000; a filter URI finds her only by that number. */
    public static class ContactsProvider extends CallLogProvider {
        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String order) {
            // The caller's projection decides the columns, so whichever columns the screen asks
            // for are present in the result.
            MatrixCursor cursor = new MatrixCursor(p);
            // A plain list query always returns the contact. A filter query returns it only when
            // the last path segment is exactly that number, so look-ups for the other numbers in
            // the log come back empty and those rows fall back to the number or the cached name.
            if (!uri.getPathSegments().contains("filter") || ALICE.equals(uri.getLastPathSegment())) {
                Object[] row = new Object[p.length];
                for (int i = 0; i < p.length; i++) {
                    // Only the number and display-name columns are filled; every other requested
                    // column is null.
                    row[i] = p[i].equals(Phone.NUMBER) ? ALICE
                            : p[i].equals(Phone.DISPLAY_NAME) ? "Alice" : null;
                }
                cursor.addRow(row);
            }
            return cursor;
        }
    }

    static final String ALICE = "13800138000";
    /**
     * Taken when the test instance is created, after Robolectric has set up the application for
     * that test.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The app's region, where the phone's number formatting leaves numbers as dialled.
        Locale.setDefault(Locale.CHINA);
        // Sets Robolectric's SystemClock to the wall clock, which the tests use to date calls, so
        // the two agree; callLogDaysMoveOnWhenResumedAfterMidnight later moves SystemClock forward
        // by a day.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Calls.CONTENT_URI uses the call_log authority, so every call-log read and write in the
        // app and in addCall reaches this provider.
        Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
    }

    @Test
    public void phoneTileOpensDialPadAction0086OpensCallLogAndThemeChangeReloads() throws Exception {
        ScreenSlideActivity home = (ScreenSlideActivity) StartHome.startHome();
        View tile = null;
        // Scans workspace page 1 for the tile at cell (0, 2); if several match, the last one wins.
        for (ViewWrapper w : StartHome.getContainer(home.getWorkspace(), 1).getViewWrapper()) {
            if (w.cellX == 0 && w.cellY == 2) {
                tile = w.view;
            }
        }
        assertEquals("Phone", StartHome.getLabel(tile));
        tile.findViewById(R.id.image).performClick();
        // The tile's click starts the phone screen, and that intent opens it on tab 0, the dial
        // pad.
        assertEquals(0, pager(open(shadowOf(home).getNextStartedActivity())).getCurrentItem());

        // The intent is resolved through the manifest and only then made explicit. This checks
        // that some activity declares action 0086 and that it opens on tab 1, the call log, with
        // its tab text in red.
        Intent intent = new Intent("0086");
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        Activity records = open(intent.setClassName(app, info.activityInfo.name));
        assertEquals(1, pager(records).getCurrentItem());
        assertEquals(app.getResources().getColor(R.color.red),
                ((TextView) records.findViewById(R.id.record_tab)).getCurrentTextColor());

        // The larger font theme is stored before the activity is built, which shows that the theme
        // is read at creation. Switching it back and resuming makes the screen finish and start
        // itself again in order to reload.
        SharedFileUtil.putIntValue(app, "font_size_theme", R.style.veryLargeTextSizeTheme);
        ActivityController<PhoneRecordActivity2> c =
                Robolectric.buildActivity(PhoneRecordActivity2.class).setup();
        assertEquals(app.getResources().getDimension(R.dimen.very_large_large_textSize),
                ((TextView) c.get().findViewById(R.id.dial_tab)).getTextSize(), 0);
        SharedFileUtil.putIntValue(app, "font_size_theme", R.style.normalTextSizeTheme);
        c.pause().resume();
        assertTrue(c.get().isFinishing());
        assertEquals(PhoneRecordActivity2.class.getName(),
                shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dialPadTypesDeletesRedialsAndCalls() throws Exception {
        Activity a = open(new Intent(app, PhoneRecordActivity2.class));
        TextView num = a.findViewById(R.id.phoneNum);
        View delete = a.findViewById(R.id.delete);
        // Calling with nothing typed only shows a toast, and no call is started.
        press(a, R.id.call);
        assertEquals(app.getString(R.string.null_phone_num), ShadowToast.getTextOfLatestToast());

        // The long presses on the star and hash keys, the typed keys and one delete must leave
        // exactly *;10*#, and a single delete removes only the last character.
        a.findViewById(R.id.xing).performLongClick();
        a.findViewById(R.id.jing).performLongClick();
        assertEquals("*;", num.getText().toString());
        press(a, R.id.digit1, R.id.digit0, R.id.xing, R.id.jing);
        a.findViewById(R.id.xing).performLongClick();
        a.findViewById(R.id.digit0).performLongClick();
        delete.performClick();
        assertEquals("*;10*#,", num.getText().toString());
        // A long press on delete clears the whole number and hides the delete key.
        delete.performLongClick();
        assertEquals("", num.getText().toString());
        assertEquals(View.GONE, delete.getVisibility());

        // A call clears the field. Pressing call again on the empty field refills it with the last
        // number instead of warning, and a third press dials that number.
        press(a, R.id.xing, R.id.digit1, R.id.digit0, R.id.digit0, R.id.jing, R.id.call);
        assertCall(a, Intent.ACTION_CALL, "*100#");
        assertEquals("", num.getText().toString());
        press(a, R.id.call);
        assertEquals("*100#", num.getText().toString());
        press(a, R.id.call);
        assertCall(a, Intent.ACTION_CALL, "*100#");

        // 112 is dialled with the emergency call action rather than ACTION_CALL.
        press(a, R.id.digit1, R.id.digit1, R.id.digit2, R.id.call);
        assertCall(a, "android.intent.action.CALL_EMERGENCY", "112");
    }

    @Test
    public void dialActivityFollowsTypedTextAndCallsTheHash() {
        Activity a = Robolectric.buildActivity(PhoneDialActivity.class).setup().get();
        TextView num = a.findViewById(R.id.phoneNum);
        num.setText("12");
        // Idling the main looper after each key lets the work queued by that key run before the
        // next press. Starting from 12, delete, 3 and # give 13#.
        for (int id : new int[] { R.id.delete, R.id.digit3, R.id.jing }) {
            press(a, id);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("13#", num.getText().toString());
        press(a, R.id.call);
        assertCall(a, Intent.ACTION_CALL, "13#");
    }

    @Test
    public void callLogShowsOneRowPerNumberCallsDeletesAndRefreshes() throws Exception {
        Activity empty = open(new Intent("0086").setClass(app, PhoneRecordActivity2.class));
        // With no rows, the list gives way to the empty view and its no-record text.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.list_empty).getVisibility());
        assertEquals(app.getString(R.string.no_record),
                ((TextView) empty.findViewById(R.id.list_empty_text)).getText().toString());

        long now = System.currentTimeMillis();
        // Start of today in local time. The offset is added before the remainder of a day is
        // taken: for UTC+8 at 01:00 local time, which is 17:00 UTC the day before, the remainder
        // is one hour, so midnight is one hour back.
        long midnight = now - (now + TimeZone.getDefault().getOffset(now)) % 86400000L;
        String today = DateFormat.getTimeFormat(app).format(now - 1000);
        // The rows are chosen so the list must merge them. Two calls from the same number show
        // once, as the newer outgoing one. 10086 and +8610086 show once, as 10086, dated
        // yesterday. The call from three days ago shows its cached name and a full date.
        addCall(ALICE, Calls.INCOMING_TYPE, now - 60000, null, 0);
        addCall(ALICE, Calls.OUTGOING_TYPE, now - 1000, null, 0);
        addCall("10086", Calls.MISSED_TYPE, midnight - 3600000, null, 1);
        addCall("+8610086", Calls.MISSED_TYPE, midnight - 7200000, null, 0);
        long old = midnight - 3 * 86400000L;
        addCall("95588", Calls.INCOMING_TYPE, old, "Bank", 0);

        Activity a = open(new Intent("0086").setClass(app, PhoneRecordActivity2.class));
        ListView list = a.findViewById(R.id.recordlist);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertRows(list, "Alice Outgoing " + today, "10086 Missed Yesterday",
                "Bank Incoming " + DateFormat.format("yyyy-MM-dd", old));
        // Opening the log marks every new call as read.
        assertEquals(0, app.getContentResolver().query(Calls.CONTENT_URI, null, "new = 1", null,
                null).getCount());

        // Tapping the first row dials its number through a tel: URI.
        list.performItemClick(null, 0, 0);
        assertEquals("tel:" + ALICE, shadowOf(a).getNextStartedActivity().getDataString());

        // Long-pressing row 1 and confirming deletes every call from that number, including the
        // +86 form, as the LIKE count at the end shows.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        // This insert notifies the screen's observer, so after settle the list shows the new call
        // on top without the screen being reopened.
        addCall("12345", Calls.OUTGOING_TYPE, now, null, 0);
        settle();
        assertRows(list, "12345 Outgoing " + DateFormat.getTimeFormat(app).format(now),
                "Alice Outgoing " + today, "Bank Incoming " + DateFormat.format("yyyy-MM-dd", old));
        assertEquals(0, app.getContentResolver().query(Calls.CONTENT_URI, null,
                "number LIKE '%10086'", null, null).getCount());
    }

    @Test
    public void callLogDaysMoveOnWhenResumedAfterMidnight() throws Exception {
        long now = System.currentTimeMillis();
        addCall(ALICE, Calls.OUTGOING_TYPE, now - 1000, null, 0);
        ActivityController<PhoneRecordActivity2> c = Robolectric.buildActivity(
                PhoneRecordActivity2.class, new Intent("0086")).setup();
        settle();
        // A call one second old reads as today. Once the clock has moved a day ahead, resuming
        // must relabel it Yesterday, so the day boundaries are computed again on resume rather
        // than fixed at creation.
        android.os.SystemClock.setCurrentTimeMillis(now + 86400000L);
        c.pause().resume();
        settle();
        assertRows(c.get().findViewById(R.id.recordlist), "Alice Outgoing Yesterday");
    }

    @Test
    public void unreadMissedCallsAreCountedDownToZero() {
        List<Integer> counts = new ArrayList<>();
        CallUnreadNumObserver observer = new CallUnreadNumObserver(app,
                new Handler(Looper.getMainLooper(), m -> counts.add(m.what)));
        // One new missed call gives a count of 1, and marking all calls read gives 0. Both
        // messages wait in the queue until the looper idles.
        addCall("10086", Calls.MISSED_TYPE, System.currentTimeMillis(), null, 1);
        observer.onChange(false);
        ContentValues read = new ContentValues();
        read.put(Calls.NEW, 0);
        app.getContentResolver().update(Calls.CONTENT_URI, read, null, null);
        observer.onChange(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1, 0), counts);
    }

    @Test
    public void ringingSpeaksTheCallerAfterHomeRestartAndAnswerRestoresTheRinger()
            throws Exception {
        // With both flags set, an incoming call is spoken aloud.
        SharedFileUtil.putIntValue(app, "tts_installed", 1);
        SharedFileUtil.putIntValue(app, "tts_phone_sms", 1);
        // The home screen restarts, as adding apps makes it do.
        Robolectric.buildActivity(ScreenSlideActivity.class).setup().destroy();
        StartHome.startHome();
        AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        // Ring volume 5 is the value that answering must restore after ringing has silenced the
        // ringer.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE);

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, ALICE);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Speech is produced off the main thread, so this polls for up to 60 × 50 ms, about 3 s.
        for (int i = 0; i < 60 && tts.getLastSpokenText() == null; i++) {
            Thread.sleep(50);
        }
        assertEquals("Alice is calling", tts.getLastSpokenText());

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, ALICE);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, ALICE);
        // If the user chose vibrate while idle, a later ring that ends unanswered leaves vibrate
        // in place rather than switching to normal.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, ALICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, ALICE);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    /**
     * isNew fills the new column, which is what the log and CallUnreadNumObserver treat as unread;
     * a null name is stored as SQL NULL.
     */
    private void addCall(String number, int type, long date, String name, int isNew) {
        ContentValues v = new ContentValues();
        v.put(Calls.NUMBER, number);
        v.put(Calls.TYPE, type);
        v.put(Calls.DATE, date);
        v.put(Calls.CACHED_NAME, name);
        v.put(Calls.NEW, isNew);
        app.getContentResolver().insert(Calls.CONTENT_URI, v);
    }

    private void assertRows(ListView list, String... rows) {
        // Each row is rendered from the adapter and compared as name, status and trimmed date
        // joined by single spaces, so both the count and the order must match.
        assertEquals(rows.length, list.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(rows[i], text(row, R.id.display_name) + " "
                    + text(row, R.id.call_status_text) + " " + text(row, R.id.call_date).trim());
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void press(Activity a, int... ids) {
        for (int id : ids) {
            a.findViewById(id).performClick();
        }
    }

    private static void assertCall(Activity a, String action, String number) {
        // Takes the next started intent off the queue, so consecutive calls check consecutive
        // starts.
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(action, call.getAction());
        assertEquals(number, call.getData().getSchemeSpecificPart());
    }

    private static ViewPager pager(Activity a) {
        return a.findViewById(R.id.tabpager);
    }

    private Activity open(Intent intent) throws InterruptedException {
        // Always builds PhoneRecordActivity2; the intent's action decides which tab it opens on.
        Activity a = Robolectric.buildActivity(PhoneRecordActivity2.class, intent).setup().get();
        settle();
        return a;
    }

    /** Lets the worker threads finish and their results reach the main thread. */
    private static void settle() throws InterruptedException {
        // Always runs 20 rounds of a 50 ms sleep plus a looper drain, about one second in all,
        // with no early exit.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
