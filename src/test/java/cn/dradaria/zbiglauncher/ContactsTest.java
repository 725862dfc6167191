/*
 * Robolectric tests for the contact flows: the favourites grid reached from the home tile, the
 * contact list with its text search and surname grid, and the add, details, edit and delete
 * screens. setUp installs a fresh TestContactsProvider holding three contacts. Each test then
 * drives real activities in sequence: a click leaves a started intent, next() takes it from the
 * shadow, and start() builds the following screen from it. Results are checked by counting rows in
 * the favourites table (FAVOURITES) and in the platform phone table (PHONES).
 */
package cn.dradaria.zbiglauncher;

import android.app.Activity;
import android.app.Dialog;
import android.content.*;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import cn.dradaria.zbiglauncher.model.Contacts;
import cn.dradaria.zbiglauncher.model.ViewWrapper;
import cn.dradaria.zbiglauncher.ui.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * Favourites table; its rows use the viewId, name, phoneNumber, flagId and headId columns that
     * addFavourite writes.
     */
    private static final Uri FAVOURITES = Contacts.Contact.CCONTACT_CONTENT_URI;
    private static final Uri PHONES = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    /**
     * Reinstalled for every test, so each test starts from the same three contacts and from a
     * favourites table that holds only what the test itself adds.
     */
    private TestContactsProvider contacts;

    @Before
    public void setUp() {
        contacts = TestContactsProvider.install();
        // Only 李四 gets a head image, and Anna's name does not start with a Chinese character; the
        // surname "#" entry relies on the latter.
        contacts.add("张三", "ZHANG 张三", "111", null);
        contacts.add("李四", "LI 李四", "222", png());
        contacts.add("Anna", "Anna", "333", null);
    }

    @Test
    public void favouritesTileShowsTheAddCellAndAPickFromTheListIsStoredOnce() throws Exception {
        // The favourites tile is found on page 0 by its layout name, and its image is tapped,
        // which is the same way a user enters the screen.
        Activity home = StartHome.startHome();
        for (ViewWrapper w : StartHome.getContainer(((ScreenSlideActivity) home).getWorkspace(), 0)
                .getViewWrapper()) {
            if ("contact_add_layout".equals(w.layout)) w.view.findViewById(R.id.image).performClick();
        }
        FavoriteContactActivity fav = start(FavoriteContactActivity.class, next(home));
        GridView grid = (GridView) fav.findViewById(R.id.contacts_grid);
        // With no favourites stored, the grid shows just one cell, the add cell, and the
        // add_contact view is visible.
        assertEquals(1, grid.getCount());
        assertEquals(View.VISIBLE, fav.findViewById(R.id.add_contact).getVisibility());
        // Tapping the add cell starts the contact picker; its intent is reused for both picks
        // below.
        grid.performItemClick(null, 0, 0);
        Intent pick = next(fav);
        // The same contact (list position 1, 李四) is picked twice, each time through a freshly
        // built list. The second pick must not store a second row: the count stays at 1, the grid
        // holds the favourite plus the add cell, and the last toast is hadinsertintodb.
        for (int n = 0; n < 2; n++) {
            // The list is filled off the main thread, so loaded waits for its adapter before
            // clicking.
            loaded(start(ContactListActivity.class, pick)).performItemClick(null, 1, 1);
            idle();
        }
        assertEquals(string(R.string.hadinsertintodb), ShadowToast.getTextOfLatestToast());
        assertEquals(2, grid.getCount());
        assertEquals(1, count(FAVOURITES, null));
        assertEquals(1, count(FAVOURITES, "name = ? and phoneNumber = ?", "李四", "222"));
    }

    @Test
    public void aFavouriteWithoutAHeadImageIsStillShown() {
        addFavourite("张三", "111");
        ContentValues noHead = new ContentValues();
        noHead.putNull("headId");
        // Passing a null where clause clears headId on every favourite row, which here is the
        // single row just added.
        resolver().update(FAVOURITES, noHead, null, null);
        GridView grid = (GridView) start(FavoriteContactActivity.class, new Intent())
                .findViewById(R.id.contacts_grid);
        // A favourite whose headId is null must still be rendered with its name.
        assertEquals("张三", ((TextView) grid.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void longPressAsksAndDeletesWithoutAlsoOpeningTheDetails() {
        addFavourite("张三", "111");
        FavoriteContactActivity fav = start(FavoriteContactActivity.class, new Intent());
        GridView grid = (GridView) fav.findViewById(R.id.contacts_grid);
        View cell = grid.getChildAt(0);
        // The touch lands 5 px inside the cell's top-left corner, so it hits that cell.
        float x = cell.getLeft() + 5, y = cell.getTop() + 5;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding DOWN for two seconds of looper time goes past the long-press timeout before UP
        // is sent. That UP must not count as a tap, so no details screen may start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertNull(next(fav));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Accepting the confirm dialog deletes the row, leaves the grid with only the add cell,
        // and dismisses the dialog.
        dialog.findViewById(R.id.accept).performClick();
        assertEquals(0, count(FAVOURITES, null));
        assertEquals(1, grid.getCount());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tapOpensTheDetailsOrSaysTheContactIsGone() {
        addFavourite("张三", "111");
        // 王五 is not in the fake provider, so tapping it takes the "contact gone" path instead of
        // opening details.
        addFavourite("王五", "999");
        FavoriteContactActivity fav = start(FavoriteContactActivity.class, new Intent());
        AdapterView<?> grid = (AdapterView<?>) fav.findViewById(R.id.contacts_grid);
        grid.performItemClick(null, 0, 0);
        Intent details = next(fav);
        assertEquals(ContactDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("111", details.getStringExtra("phoneNum"));
        grid.performItemClick(null, 1, 1);
        // No activity is started for the missing contact; the contact_deleted toast is shown
        // instead.
        assertNull(next(fav));
        assertEquals(string(R.string.contact_deleted), ShadowToast.getTextOfLatestToast());
        // linearLayout1 starts a screen and names the caller in the pageActivity extra.
        fav.findViewById(R.id.linearLayout1).performClick();
        assertEquals("FavoriteContactActivity", next(fav).getStringExtra("pageActivity"));
    }

    @Test
    public void listSearchesBySurnameGridAndATapOpensTheFilteredContact() throws Exception {
        ContactListActivity list = start(ContactListActivity.class, new Intent());
        ListView rows = loaded(list);
        // All three seeded contacts are listed. Typing 李 narrows the list to one row.
        assertEquals(3, rows.getCount());
        ((EditText) list.findViewById(R.id.search)).setText("李");
        assertEquals(1, rows.getCount());
        // The baijiaxing button reveals the surname grid.
        list.findViewById(R.id.baijiaxing).performClick();
        GridView surnames = (GridView) list.findViewById(R.id.baijiaxing_grid_pinyin);
        assertEquals(View.VISIBLE, surnames.getVisibility());
        // 张 and 李 once each, then "#" for the names that do not start with a Chinese character.
        View row = surnames.getAdapter().getView(0, null, surnames);
        assertEquals("#", ((TextView) row.findViewById(R.id.second)).getText().toString());
        // Choosing "#" replaces the 李 text filter: the one row left is Anna, and tapping it opens
        // her details.
        row.findViewById(R.id.second).performClick();
        assertEquals(1, rows.getCount());
        rows.performItemClick(null, 0, 0);
        Intent details = next(list);
        assertEquals(ContactDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Anna", details.getStringExtra("name"));
    }

    @Test
    public void listPickForANewMessageIsReturnedAsTheResult() throws Exception {
        // With pageActivity set to NewMessageActivity, a tap returns the chosen contact as the
        // activity result and finishes the list, instead of opening details.
        ContactListActivity list = start(ContactListActivity.class,
                new Intent().putExtra("pageActivity", "NewMessageActivity"));
        // Position 0 is Anna, with number 333.
        loaded(list).performItemClick(null, 0, 0);
        ShadowActivity shadow = shadowOf(list);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("333", shadow.getResultIntent().getStringExtra("phoneNumber"));
        assertEquals("Anna", shadow.getResultIntent().getStringExtra("name"));
        assertTrue(list.isFinishing());
    }

    @Test
    public void addRowSavesANewContactAndReturnsToTheList() throws Exception {
        ContactListActivity list = start(ContactListActivity.class, new Intent());
        loaded(list);
        // relativeLayout1 is the add row; it starts ContactAddActivity.
        list.findViewById(R.id.relativeLayout1).performClick();
        ContactAddActivity add = start(ContactAddActivity.class, next(list));
        // Accepting with empty fields shows the isempty toast and saves nothing.
        add.findViewById(R.id.accept).performClick();
        assertEquals(string(R.string.isempty), ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.inputName)).setText("赵六");
        ((EditText) add.findViewById(R.id.inputNum)).setText("444");
        add.findViewById(R.id.accept).performClick();
        // In phone rows, data1 holds the number, so the new contact is matched by its name and
        // number.
        assertEquals(1, count(PHONES, "display_name = ? and data1 = ?", "赵六", "444"));
        // After saving, the add screen starts the list again and finishes itself.
        assertEquals(ContactListActivity.class.getName(), next(add).getComponent().getClassName());
        assertTrue(add.isFinishing());
    }

    @Test
    public void detailsCallMessageAndEditUpdateTheContactAndItsFavourite() {
        addFavourite("张三", "111");
        ContactDetailsActivity details = details();
        details.findViewById(R.id.call).performClick();
        // Call dials a tel: URI built from the contact's number.
        assertEquals("tel:111", next(details).getDataString());
        details.findViewById(R.id.edit).performClick();
        // Edit is started for a result with request code 0, and its intent is used to build the
        // editor.
        ShadowActivity.IntentForResult edit = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(0, edit.requestCode);
        ContactEditTextActivity editor = start(ContactEditTextActivity.class, edit.intent);
        ((EditText) editor.findViewById(R.id.inputName)).setText("张小三");
        ((EditText) editor.findViewById(R.id.inputNum)).setText("777");
        // headImage opens a dialog with a select grid. Choosing item 1 gives the saved contact a
        // photo, so photo_id becomes greater than 0.
        editor.findViewById(R.id.headImage).performClick();
        ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.select))
                .performItemClick(null, 1, 1);
        editor.findViewById(R.id.accept).performClick();
        assertEquals(1, count(PHONES, "display_name = ? and data1 = ? and photo_id > 0", "张小三", "777"));

        Intent result = shadowOf(editor).getResultIntent();
        // receiveResult hands the editor's result to the details screen the way onActivityResult
        // would, so the screen shows the new name and number.
        shadowOf(details).receiveResult(edit.intent, shadowOf(editor).getResultCode(), result);
        assertEquals("张小三", ((TextView) details.findViewById(R.id.name)).getText().toString());
        assertEquals("777", ((TextView) details.findViewById(R.id.phoneNumber)).getText().toString());
        // The favourite row's headId must equal the headImg bytes in the result, which shows the
        // edit also rewrote the stored favourite.
        try (Cursor fav = resolver().query(FAVOURITES, new String[] { "headId" }, null, null, null)) {
            fav.moveToFirst();
            assertArrayEquals(result.getByteArrayExtra("headImg"), fav.getBlob(0));
        }
        // The favourite follows the edited contact.
        FavoriteContactActivity fav = start(FavoriteContactActivity.class, new Intent());
        GridView grid = (GridView) fav.findViewById(R.id.contacts_grid);
        assertEquals("张小三", ((TextView) grid.getChildAt(0).findViewById(R.id.name)).getText().toString());
        grid.performItemClick(null, 0, 0);
        assertEquals("777", next(fav).getStringExtra("phoneNum"));

        // The message intent carries the edited number and name, and "from" names the details
        // screen as the caller.
        details.findViewById(R.id.message).performClick();
        Intent message = next(details);
        assertEquals(NewMessageActivity.class.getName(), message.getComponent().getClassName());
        assertEquals("777", message.getStringExtra("phoneNumber"));
        assertEquals("张小三", message.getStringExtra("name"));
        assertEquals("ContactDetailsActivity", message.getStringExtra("from"));
    }

    @Test
    public void deletingInTheEditorRemovesTheContactAndClosesTheDetails() {
        ContactDetailsActivity details = details();
        details.findViewById(R.id.edit).performClick();
        ContactEditTextActivity editor = start(ContactEditTextActivity.class,
                shadowOf(details).getNextStartedActivityForResult().intent);
        // Delete first asks for confirmation; the deletion happens only after accept in that
        // dialog.
        editor.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
        idle();
        // Deleting removes the phone row for 111 and finishes both the editor and the details
        // screen that started it.
        assertEquals(0, count(PHONES, "data1 = ?", "111"));
        assertTrue(editor.isFinishing());
        assertTrue(details.isFinishing());
    }

    /** The details of 张三 as the favourites screen opens them. */
    private static ContactDetailsActivity details() {
        return start(ContactDetailsActivity.class, new Intent().putExtra("name", "张三")
                .putExtra("phoneNum", "111").putExtra("contact_ID", 1L)
                .putExtra("raw_contact_id", 1).putExtra("photo", 0L));
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs the whole start-up sequence (create, start, resume, visible), so views are
        // laid out when the activity is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static ListView loaded(ContactListActivity list) throws InterruptedException {
        ListView rows = (ListView) list.findViewById(R.id.listPerson);
        // Polls up to 200 times at 20 ms, about 4 s in all, and idles the main looper each time so
        // the result posted by the background load can run. The ListView is returned even if no
        // adapter arrived, and the caller's assertions then fail.
        for (int i = 0; i < 200 && rows.getAdapter() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        return rows;
    }

    private static Intent next(Activity activity) {
        // Each call consumes one started intent and returns null when none is left; tests use that
        // null to assert that nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void idle() {
        // Runs only what is already queued on the main looper, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void addFavourite(String name, String number) {
        ContentValues values = new ContentValues();
        values.put("viewId", "0");
        values.put("name", name);
        values.put("phoneNumber", number);
        values.put("flagId", 1);
        // Every favourite added here gets a small PNG as its head image, so the image path is
        // exercised unless a test clears it.
        values.put("headId", png());
        resolver().insert(FAVOURITES, values);
    }

    private static int count(Uri uri, String where, String... args) {
        // A null projection returns all columns; only the row count is used, and the try block
        // closes the cursor.
        try (Cursor c = resolver().query(uri, null, where, args, null)) {
            return c.getCount();
        }
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static byte[] png() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Compresses a blank 4×4 ARGB bitmap to PNG, giving a valid image blob for headId and for
        // a contact photo.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        return os.toByteArray();
    }
}
