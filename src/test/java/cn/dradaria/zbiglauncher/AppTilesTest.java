/*
 * Drives the launcher's home and app picker under Robolectric to check app tiles end to end.
 * Helpers open the picker from the last page's add tile, tap or drag its rows and confirm.
 * Confirming finishes the home, so the helpers rebuild it from the intent the old one started.
 * Pages and picker rows are compared as label lists, and the main looper is idled after each
 * action so posted work runs before the checks.
 */
package cn.dradaria.zbiglauncher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import cn.dradaria.zbiglauncher.model.ViewWrapper;
import cn.dradaria.zbiglauncher.ui.AppPickActivity;
import cn.dradaria.zbiglauncher.ui.ScreenSlideActivity;
import cn.dradaria.zbiglauncher.ui.ScreenWorkspace;

import static cn.dradaria.zbiglauncher.HomeTilesTest.install;
import static cn.dradaria.zbiglauncher.HomeTilesTest.next;
import static cn.dradaria.zbiglauncher.HomeTilesTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App tiles: tapping one, adding them through the picker, deleting one. */
@Config(qualifiers = "h1000dp") // tall enough for the picker to show all its rows
@RunWith(RobolectricTestRunner.class)
public class AppTilesTest {

    /**
     * Application context used for string resources and for the shadow package manager.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper while the activity is still loading. */
    private static <T> T await(T activity, Predicate<T> waiting) throws Exception {
        // Polls up to 200 times, 20 ms apart (about four seconds), so background loading can post
        // its results, and stops early once waiting is false. The final idle runs whatever the
        // last round posted. On timeout it still returns the activity and leaves the failure to
        // the test's asserts.
        for (int i = 0; i < 200 && waiting.test(activity); i++) {
            Thread.sleep(20);
            idle();
        }
        idle();
        return activity;
    }

    /** The home that the old one, finishing, started. */
    private static Activity reloaded(Activity home) throws Exception {
        assertTrue(home.isFinishing());
        // getNextStartedActivity removes the intent from the shadow's queue, so each finishing
        // home can be reloaded only once.
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The new home counts as loaded once its first page has tiles.
        return await(Robolectric.buildActivity(ScreenSlideActivity.class, intent).setup().get(),
                a -> pages(a).get(0).isEmpty());
    }

    /** Taps the add tile and returns the picker's list once loaded. */
    private static ListView openPicker(Activity home) throws Exception {
        ScreenWorkspace ws = ((ScreenSlideActivity) home).getWorkspace();
        // The add tile is the first tile on the last page, and its image view takes the click.
        StartHome.getContainer(ws, ws.getChildCount() - 1).getViewWrapper().get(0).view
                .findViewById(R.id.image).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        Activity pick = await(Robolectric.buildActivity(AppPickActivity.class, intent).setup().get(),
                a -> a.findViewById(R.id.applist) == null);
        return (ListView) pick.findViewById(R.id.applist);
    }

    private static void ok(ListView list) {
        ((Activity) list.getContext()).findViewById(R.id.choiceok).performClick();
        idle();
    }

    /** The picker's rows: label, then * when checked. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only rows attached as list children are read, so rows scrolled off screen are
            // missed; hence the tall screen qualifier on the class.
            rows.add(((TextView) row.findViewById(R.id.tvAppName)).getText()
                    + (((Checkable) row).isChecked() ? "*" : ""));
        }
        return rows;
    }

    private static void tapRows(ListView list, int... rows) {
        for (int row : rows) {
            // Each click toggles the row, so tapping the same row twice, as in 3, 3, leaves it as
            // it was.
            list.getChildAt(row).performClick();
        }
    }

    /** Long press on a row, move onto another, lift. */
    private static void drag(ListView list, int from, int to) {
        View a = list.getChildAt(from);
        // Touches land horizontally centred, 5 px below each row's top.
        float x = a.getWidth() / 2f, y = a.getTop() + 5, y2 = list.getChildAt(to).getTop() + 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling one second lets the long-press timeout pass before the move arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_MOVE, x, y2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, x, y2, 0));
        idle();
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
        tap(home, "app_item_view_layout");
        // Before any pick, the first app tile starts PhoneRecordActivity2.
        assertEquals("cn.dradaria.zbiglauncher.ui.PhoneRecordActivity2", next(home));

        ListView list = openPicker(home);
        tapRows(list, 0, 1, 2); // Messages and Phone off, Notes on
        ok(list);
        home = reloaded(home);
        tap(home, "app_item_view_layout");
        assertEquals("com.example.notes.NotesActivity", next(home));

        // checkActivities(true) makes starting an activity that nothing resolves fail. Once the
        // package is removed, the tile shows the app_not_exist toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(ctx.getPackageManager()).removePackage("com.example.notes");
        tap(home, "app_item_view_layout");
        assertEquals(ctx.getString(R.string.app_not_exist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedAppsInTheOrderDraggedBecomeTilesAfterTheFixedOnes() throws Exception {
        install("com.example.notes", "Notes");
        install("com.example.maps", "Maps");
        Activity home = StartHome.startHome();
        ListView list = openPicker(home);
        // The placed screens of the app come first, checked; the home screen itself is left out.
        assertEquals(Arrays.asList("Messages*", "Phone*", "Maps", "Notes"), rows(list));

        // Unchecking both placed apps leaves nothing picked, so OK shows select_none and the
        // picker stays open.
        tapRows(list, 0, 1);
        ok(list);
        assertEquals(ctx.getString(R.string.select_none), ShadowToast.getTextOfLatestToast());
        assertFalse(((Activity) list.getContext()).isFinishing());

        // Re-checks Messages and Phone, checks Maps, and toggles Notes on and off again.
        tapRows(list, 0, 1, 2, 3, 3);
        assertEquals(Arrays.asList("Messages*", "Phone*", "Maps*", "Notes"), rows(list));
        tapRows(list, 3);
        // Notes, now checked, is dragged from row 3 onto row 2 and lands ahead of Maps; the picked
        // order follows row order.
        drag(list, 3, 2);
        assertEquals(Arrays.asList("Messages*", "Phone*", "Notes*", "Maps*"), rows(list));

        ok(list);
        home = reloaded(home);
        // Page 1 holds the fixed tiles. Page 2 holds the picked apps in dragged order before the
        // add tile, and the home opens on that page.
        assertEquals(Arrays.asList(
                Arrays.asList("Music", "Radio", "Torch", "Settings", "Messages", "Phone"),
                Arrays.asList("Notes", "Maps", "Add apps", "Android")), pages(home).subList(1, 3));
        assertEquals(2, ((ScreenSlideActivity) home).getWorkspace().getCurrentScreen());
    }

    @Test
    public void anAppWhosePackageBeginsAPlacedOnesIsNotShownPlaced() throws Exception {
        install("cn.dradaria", "Other");
        // cn.dradaria begins the app's own package name but is not a placed app, so it is listed
        // unchecked after the placed ones.
        assertEquals(Arrays.asList("Messages*", "Phone*", "Other"), rows(openPicker(StartHome.startHome())));
    }

    @Test
    public void placedAppsComeFirstCheckedAndAPickFromManyPagesDropsTheEmptiedOnes() throws Exception {
        install("com.example.tools", "Ruler", "Level", "Torch2");
        install("com.example.games", "Chess", "Go", "Cards", "Dice", "Quiz");
        Activity home = StartHome.startHome();
        ListView list = openPicker(home);
        // Checks all eight installed apps in rows 2 to 9, enough tiles to spill onto a fourth
        // page.
        tapRows(list, 2, 3, 4, 5, 6, 7, 8, 9);
        ok(list);
        home = reloaded(home);
        assertEquals(4, pages(home).size());

        // The apps of one package come back in their tiles' order.
        list = openPicker(home);
        assertEquals(Arrays.asList("Messages*", "Phone*", "Cards*", "Chess*", "Dice*"), rows(list).subList(0, 5));
        // Unchecking Phone and six of the picked apps leaves too few tiles to fill the extra
        // pages, which the home drops.
        tapRows(list, 1, 2, 3, 4, 5, 6, 7);
        ok(list);
        assertEquals(2, ((ScreenSlideActivity) home).getWorkspace().getChildCount());
    }

    @Test
    public void deletingAnAppTileMovesTheLaterTilesBack() throws Exception {
        Activity home = StartHome.startHome();
        // A long press on the first app tile's image asks, through an app_add_del alert, whether
        // to delete it.
        HomeTilesTest.tile(home, "app_item_view_layout").findViewById(R.id.image).performLongClick();
        View alert = ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
        assertEquals(ctx.getString(R.string.app_add_del), ((TextView) alert).getText().toString());
        // button1 is the positive button in ZBiglauncherAlertDialog's layout.
        alert.getRootView().findViewById(R.id.button1).performClick();
        idle();
        // With Phone deleted, the add tile moves up into its slot and page 2 keeps only Android.
        assertEquals(Arrays.asList(
                Arrays.asList("Music", "Radio", "Torch", "Settings", "Messages", "Add apps"),
                Arrays.asList("Android")), pages(reloaded(home)).subList(1, 3));
    }
}
