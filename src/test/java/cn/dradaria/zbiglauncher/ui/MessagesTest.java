/*
 * Drives the SMS screens end to end under Robolectric against an SmsTestProvider seeded in setUp:
 * the conversation list, one conversation's bubbles, and the reply and new-message screens. Small
 * helpers cover the recurring steps: waitUntil and await poll the main looper, row builds a list
 * row from the adapter, and start builds an activity from an intent. Activities opened by a screen
 * are taken from its shadow's queue of started intents. Assertions read the views, the provider's
 * rows through sms.count, and the texts recorded by the shadow SmsManager.
 */
package cn.dradaria.zbiglauncher.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.dradaria.zbiglauncher.R;
import cn.dradaria.zbiglauncher.StartHome;
import cn.dradaria.zbiglauncher.model.ViewWrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    static final String ALICE = "13800000001", BOB = "13800000002";
    SmsTestProvider sms;
    /**
     * Taken once per test instance so that the seeded times and the asserted times share one base.
     */
    long now = System.currentTimeMillis();

    /** Alice, a contact, wrote twice (unread) after Bob's thread. Bob's thread is 1 and his
     *  canonical address 2; Alice's the other way round. */
    @Before
    public void setUp() {
        sms = SmsTestProvider.install();
        sms.put("canonical_addresses", "_id", "1", "address", ALICE);
        sms.put("phones", "data1", ALICE, "display_name", "Alice");
        // Bob's message is three days old (3 × 86400000 ms), and Alice's are two and one minutes
        // old, which fixes the newest-first order the tests expect.
        sms.sms(BOB, "Old news", now - 3 * 86400000L, 2, 1);
        sms.sms(ALICE, "Hi", now - 120000, 1, 0);
        sms.sms(ALICE, "Are you home?", now - 60000, 1, 0);
        // The host has no SMS service to name the subscription that divideMessage asks for.
        ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 250 passes 20 ms apart (about 5 s), idling the main looper each time. The final
        // assertTrue fails the test if the condition never held.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static View row(Activity activity, int list, int position) {
        ListView view = (ListView) activity.findViewById(list);
        // Passing a null convertView asks the adapter for a fresh view of that position built from
        // its current data, not the one shown on screen.
        return view.getAdapter().getView(position, null, view);
    }

    static void await(Activity activity, int list, int rows) throws InterruptedException {
        waitUntil(() -> ((ListView) activity.findViewById(list)).getCount() == rows);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views and loaders
        // are live.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    @Test
    public void messagesTileListsThreadsNewestFirstAndATapReadsAndOpensOne() throws Exception {
        Activity home = StartHome.startHome();
        for (ViewWrapper tile : StartHome.getContainer(
                ((ScreenSlideActivity) home).getWorkspace(), 1).getViewWrapper()) {
            // The test expects the tile at cell (1,2) on the second page (index 1) to start the
            // conversation list when its image is clicked.
            if (tile.cellX == 1 && tile.cellY == 2) {
                tile.view.findViewById(R.id.image).performClick();
            }
        }
        Activity list = start(ConversationListActivity.class,
                shadowOf(home).getNextStartedActivity());
        // Two rows, one thread each for Alice and Bob.
        await(list, R.id.conversation_list, 2);
        View alice = row(list, R.id.conversation_list, 0);
        assertEquals("Alice", text(alice, R.id.recipient));
        assertEquals("Are you home?", text(alice, R.id.content));
        // Alice's newest message is one minute old, so the row shows it in the locale's time
        // format.
        assertEquals(DateFormat.getTimeFormat(list).format(now - 60000), text(alice, R.id.date));
        // R.id.bv shows the unread count, which is Alice's two unread messages. Bob has none, so
        // his badge is hidden.
        assertEquals("2", text(alice, R.id.bv));
        View bob = row(list, R.id.conversation_list, 1);
        assertEquals(BOB, text(bob, R.id.recipient));
        assertEquals(View.GONE, bob.findViewById(R.id.bv).getVisibility());

        alice.performClick();
        // Tapping a thread marks its messages read before the conversation opens.
        assertEquals(0, sms.count("read = 0"));
        Intent conversation = shadowOf(list).getNextStartedActivity();
        assertEquals(MessageShowListActivity.class.getName(),
                conversation.getComponent().getClassName());
        assertEquals("Alice", conversation.getStringExtra("name"));
        // The thread id is passed as a string and must match the thread seeded for Alice in setUp.
        assertEquals("2", conversation.getStringExtra("thread_id"));
    }

    @Test
    public void bottomBarWritesAndInEditModeDeletesTheSelectedThreads() throws Exception {
        Activity list = start(ConversationListActivity.class, new Intent());
        await(list, R.id.conversation_list, 2);
        // Outside edit mode the bottom bar starts a new message.
        click(list, R.id.bottom_bar);
        assertEquals(NewMessageActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        click(list, R.id.edit_btn);
        click(list, R.id.bottom_bar);
        // In edit mode, pressing the bottom bar with nothing selected only shows a toast.
        assertEquals(list.getString(R.string.sms_select_none), ShadowToast.getTextOfLatestToast());
        row(list, R.id.conversation_list, 1).performClick();
        click(list, R.id.bottom_bar);
        await(list, R.id.conversation_list, 1);
        // Row 1 is Bob's older thread; deleting it removes his message and leaves Alice's two.
        assertEquals(0, sms.count("address = ?", BOB));
        assertEquals(2, sms.count(null));
    }

    private Activity openAlice() throws Exception {
        Activity show = start(MessageShowListActivity.class, new Intent()
                .putExtra("phoneNumber", ALICE).putExtra("name", "Alice").putExtra("thread_id", "2"));
        await(show, R.id.msgListmsg, 2);
        return show;
    }

    @Test
    public void conversationShowsBubblesAndAReplyIsSentInPartsAndAdded() throws Exception {
        Activity show = openAlice();
        assertEquals("Are you home?", text(row(show, R.id.msgListmsg, 0), R.id.sms));
        // Opening the conversation marks Alice's messages read in the provider, though not
        // necessarily at once, hence the wait.
        waitUntil(() -> sms.count("read = 0") == 0);

        click(show, R.id.reback_smslayout);
        IntentForResult reply = shadowOf(show).getNextStartedActivityForResult();
        Activity reback = start(MessageRebackActivity.class, reply.intent);
        // "Yes. " repeated 40 times and trimmed is 199 characters. At 153 characters per part, the
        // multipart size for GSM 7-bit text, the last part sent is text.substring(153), 46
        // characters.
        String text = "Yes. ".repeat(40).trim();
        type(reback, R.id.smsBody, text);
        click(reback, R.id.sendmsg);
        SmsManager manager = SmsManager.getDefault();
        // getLastSentTextMessageParams records single-part sends, so each part goes out as its own
        // text.
        assertEquals(ALICE, shadowOf(manager).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(text.substring(153), shadowOf(manager).getLastSentTextMessageParams().getText());
        assertTrue(reback.isFinishing());

        // The result is handed back by hand, because the two activities are built separately and
        // nothing delivers it between them.
        shadowOf(show).receiveResult(reply.intent, shadowOf(reback).getResultCode(),
                shadowOf(reback).getResultIntent());
        await(show, R.id.msgListmsg, 3);
        // The reply shows as one whole bubble on top, and the provider holds it as a single sent
        // row.
        assertEquals(text, text(row(show, R.id.msgListmsg, 0), R.id.sms));
        assertEquals(1, sms.count("type = 2 and address = ?", ALICE));
    }

    @Test
    public void replyNeedsAValidNumberAndAText() {
        Activity reback = start(MessageRebackActivity.class,
                new Intent().putExtra("phoneNumber", "Alice?"));
        // "Alice?" is not a valid number, so sending stops with a toast.
        click(reback, R.id.sendmsg);
        assertEquals(reback.getString(R.string.invalidePhoneNumber),
                ShadowToast.getTextOfLatestToast());
        reback = start(MessageRebackActivity.class, new Intent().putExtra("phoneNumber", ALICE));
        // A valid number with an empty body is refused too, and nothing reaches SmsManager.
        click(reback, R.id.sendmsg);
        assertEquals(reback.getString(R.string.selectContact), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void editModeDeletesTheConfirmedBubblesAndGivesTheTitleBack() throws Exception {
        Activity show = openAlice();
        // The title's settings image switches the conversation into edit mode.
        click(show, R.id.common_title_settings_image);
        click(show, R.id.delete_smslayout);
        assertEquals(show.getString(R.string.sms_select_none), ShadowToast.getTextOfLatestToast());

        // Position 1 is "Hi", the older of Alice's two messages, because the list runs newest
        // first.
        tick(show, 1);
        deleteTicked(show, 1);
        assertEquals(0, sms.count("body = 'Hi'"));
        // Leaving edit mode after the delete puts the contact's name back in the title.
        assertEquals("Alice", text(show.getWindow().getDecorView(), R.id.common_title_headline));
    }

    private static void tick(Activity show, int position) {
        ((CheckBox) row(show, R.id.msgListmsg, position).findViewById(R.id.item_cb_left)).setChecked(true);
    }

    private static void deleteTicked(Activity show, int rowsLeft) throws InterruptedException {
        click(show, R.id.delete_smslayout);
        // The delete asks for confirmation in a dialog, and only its accept button carries it out.
        ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
        await(show, R.id.msgListmsg, rowsLeft);
    }

    @Test
    public void leavingEditModeByTheBackArrowDropsItsTicks() throws Exception {
        Activity show = openAlice();
        click(show, R.id.common_title_settings_image);
        tick(show, 0);
        // The back arrow ends edit mode, so the tick on row 0 is dropped and only "Hi" is deleted
        // afterwards.
        click(show, R.id.common_title_go_back_view);
        click(show, R.id.common_title_settings_image);
        tick(show, 1);
        deleteTicked(show, 1);
        assertEquals(0, sms.count("body = 'Hi'"));
        assertEquals(1, sms.count("body = 'Are you home?'"));
    }

    @Test
    public void aConfirmedDeleteChangesTheShownListOnlyOnTheUiThread() throws Exception {
        Activity show = openAlice();
        List<Runnable> background = new ArrayList<>();
        // AsyncTasks are queued instead of run, so the delete's background work can be run by hand
        // on a thread other than the UI thread.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        click(show, R.id.common_title_settings_image);
        tick(show, 1);
        click(show, R.id.delete_smslayout);
        ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
        Thread delete = new Thread(background.get(0));
        delete.start();
        delete.join();
        assertEquals(0, sms.count("body = 'Hi'"));
        // The row is gone from the provider, but the adapter still shows two rows until the main
        // looper runs the result.
        assertEquals(2, ((ListView) show.findViewById(R.id.msgListmsg)).getAdapter().getCount());
        await(show, R.id.msgListmsg, 1);
    }

    @Test
    public void aMessageArrivingInEditModeKeepsTheTickOnItsMessage() throws Exception {
        Activity show = openAlice();
        click(show, R.id.common_title_settings_image);
        tick(show, 1);
        // The new message is newest, so it lands on top and pushes the ticked "Hi" to position 2;
        // the tick must follow it.
        sms.sms(ALICE, "Dinner at 7", now, 1, 0);
        await(show, R.id.msgListmsg, 3);
        deleteTicked(show, 2);
        assertEquals(0, sms.count("body = 'Hi'"));
        // Only "Hi" is deleted; Bob's message, "Are you home?" and the new one remain.
        assertEquals(3, sms.count(null));
    }

    @Test
    public void aMessageFromThisNumberArrivingWhileShownIsAddedOnTop() throws Exception {
        Activity show = openAlice();
        // Bob's message must not appear, so only Alice's one new message raises the count to 3.
        sms.sms(BOB, "Not for Alice", now, 1, 0);
        sms.sms(ALICE, "Dinner at 7", now, 1, 0);
        await(show, R.id.msgListmsg, 3);
        assertEquals("Dinner at 7", text(row(show, R.id.msgListmsg, 0), R.id.sms));
    }

    @Test
    public void newMessageToATypedNumberOpensThatNumbersThread() throws Exception {
        Activity write = start(NewMessageActivity.class, new Intent());
        type(write, R.id.inputphoneNumber, BOB);
        type(write, R.id.smsBody, "See you");
        click(write, R.id.sendmsg);
        // A message from this screen goes through the multipart send even when it is short.
        assertEquals(BOB, shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams()
                .getDestinationAddress());
        Intent opened = shadowOf(write).getNextStartedActivity();
        assertEquals("NewMessageActivity", opened.getStringExtra("flag"));

        // Opened without a thread_id: the thread is found from the number.
        Activity show = start(MessageShowListActivity.class, opened);
        await(show, R.id.msgListmsg, 2);
        assertEquals("See you", text(row(show, R.id.msgListmsg, 0), R.id.sms));
        // Bob's thread now holds the sent "See you" on top of the three-day-old "Old news".
        assertEquals("Old news", text(row(show, R.id.msgListmsg, 1), R.id.sms));
    }

    @Test
    public void newMessageTakesAPickedContactsFormattedNumber() {
        Activity write = start(NewMessageActivity.class, new Intent());
        type(write, R.id.smsBody, "Hello");
        click(write, R.id.contactImg);
        IntentForResult pick = shadowOf(write).getNextStartedActivityForResult();
        assertEquals(ContactListActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals("NewMessageActivity", pick.intent.getStringExtra("pageActivity"));
        // The picked number comes formatted; the asserts below expect the spaces and dash removed
        // before it is used as the destination.
        shadowOf(write).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("phoneNumber", "138 0000-0001").putExtra("name", "Alice"));
        click(write, R.id.sendmsg);
        assertEquals(ALICE, shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams()
                .getDestinationAddress());
        Intent opened = shadowOf(write).getNextStartedActivity();
        assertEquals(ALICE, opened.getStringExtra("phoneNumber"));
        assertEquals("Alice", opened.getStringExtra("name"));
    }
}
