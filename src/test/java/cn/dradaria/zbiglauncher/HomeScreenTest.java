/*
 * Robolectric tests for the launcher's home screen: the pages and tiles it builds, paging by a
 * fling with the indicator following, ExitApplication.exit finishing only homes that are still
 * alive, and a home started on a given page. Homes are created with StartHome.startHome, and each
 * page's ViewItemContainer is read with StartHome.getContainer.
 */
package cn.dradaria.zbiglauncher;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.dradaria.zbiglauncher.ui.CirclePageIndicator;
import cn.dradaria.zbiglauncher.ui.ScreenSlideActivity;
import cn.dradaria.zbiglauncher.ui.ScreenWorkspace;
import cn.dradaria.zbiglauncher.ui.ViewItemContainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void opensWithPagesAndTilesAndAFlingMovesToTheNextPage() throws Exception {
        ScreenSlideActivity home = (ScreenSlideActivity) StartHome.startHome();
        ScreenWorkspace workspace = home.getWorkspace();
        // Three pages: the first holds 5 tiles, the second 6, and the third starts with the
        // add-app tile followed by the back-to-Android tile.
        assertEquals(3, workspace.getChildCount());
        assertEquals(5, StartHome.getContainer(workspace, 0).getChildCount());
        assertEquals(6, StartHome.getContainer(workspace, 1).getChildCount());
        ViewItemContainer page3 = StartHome.getContainer(workspace, 2);
        assertEquals("add_app_item_view_layout", page3.getViewWrapper().get(0).layout);
        assertEquals("backtoandroid_view_layout", page3.getViewWrapper().get(1).layout);
        // Tiles bound before the first layout still take their cells.
        View backToAndroid = page3.getChildAt(1);
        // The second tile sits in the right column of a two-column, three-row grid. For example,
        // with a 480-px-wide workspace its left edge is at 240, and its height is a third of the
        // workspace height.
        assertEquals(workspace.getWidth() / 2, backToAndroid.getLeft());
        assertEquals(workspace.getHeight() / 3, backToAndroid.getHeight());

        long t = SystemClock.uptimeMillis();
        // Drags leftwards from x 250 to 40 in 30 ms, about 7000 px/s, which is fast enough for the
        // release to count as a fling to the next page.
        workspace.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 100, 0));
        workspace.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 100, 0));
        workspace.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 100, 0));
        workspace.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 40, 100, 0));
        // Runs the queued scroll work, so the page change and the indicator update have taken
        // effect before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, workspace.getCurrentScreen());
        assertEquals(1, ((CirclePageIndicator) home.findViewById(R.id.indicator)).getCurrentItem());
    }

    @Test
    public void exitFinishesTheHomeButNotOneAlreadyDestroyed() throws Exception {
        // This home is fully destroyed before a live one is started; exit must finish the live
        // home and leave the destroyed one unmarked.
        ActivityController<ScreenSlideActivity> old = Robolectric.buildActivity(ScreenSlideActivity.class).setup();
        old.pause().stop().destroy();
        Activity home = StartHome.startHome();
        ExitApplication.exit();
        assertFalse(old.get().isFinishing());
        assertTrue(home.isFinishing());
    }

    @Test
    public void aHomeStartedOnAPageShowsThatPageAfterTheFirstFrame() throws Exception {
        // Started with 3, this home is expected to land on page index 2, as the assertions below
        // show.
        ScreenSlideActivity home = (ScreenSlideActivity) StartHome.startHome(3);
        ScreenWorkspace workspace = home.getWorkspace();
        View decor = home.getWindow().getDecorView();
        // Drawing the decor view once runs the first-frame work that moves the workspace to its
        // page; idling then runs anything that work posted.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((CirclePageIndicator) home.findViewById(R.id.indicator)).getCurrentItem());
        // scrollX divided by the page width gives the page index, so 2 means the view is scrolled
        // by two full widths.
        assertEquals(2, workspace.getScrollX() / workspace.getWidth());
    }
}
