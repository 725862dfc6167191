/*
 * Shows the launcher's home pages side by side in a horizontally scrolling ViewGroup and edits the
 * app tiles stored for them. onInterceptTouchEvent claims a gesture once horizontal travel passes
 * the touch slop. onTouchEvent then drags the content, and on release snapToScreen starts a
 * Scroller animation that computeScroll advances frame by frame. Picking or deleting apps rewrites
 * rows through the LauncherSettings content provider, placing tiles in a two-column, three-row
 * grid per page with the add-app and back tiles after the last app. Item screen numbers are
 * one-based, while child page indexes are zero-based. onAddedClick and onDeleteClick end by
 * restarting the hosting activity through reload.
 */
package cn.dradaria.zbiglauncher.ui;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import cn.dradaria.zbiglauncher.R;
import cn.dradaria.zbiglauncher.ZBigLauncherApplication;
import cn.dradaria.zbiglauncher.model.CustomViewInfo;
import cn.dradaria.zbiglauncher.model.ItemInfo;
import cn.dradaria.zbiglauncher.model.LauncherModel;
import cn.dradaria.zbiglauncher.model.LauncherSettings;
import cn.dradaria.zbiglauncher.model.ViewWrapper;
import cn.dradaria.zbiglauncher.util.CameraUtil;
import cn.dradaria.zbiglauncher.util.Log;
import cn.dradaria.zbiglauncher.util.ScreenUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Each child is one full-width page. onAddedClick receives the app picker's result, and
 * onDeleteClick receives a tile's delete button press.
 */
public class ScreenWorkspace extends ViewGroup implements AddAppItemView.OnPreviewClickListener,
        AppItemView.OnDeleteClickListener{

    public static String TAG = "ScreenWorkspace";
    /**
     * When true, the touch and snap paths log their state. The ACTION_DOWN log in onTouchEvent
     * runs regardless of this flag.
     */
    private boolean DEBG = false;

    /**
     * onInterceptTouchEvent and onTouchEvent share these states. Any state other than REST makes
     * the parent keep stealing the gesture from the pages.
     */
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;

    /**
     * Zero-based index of the page being shown or snapped to. onMeasure scrolls to this index
     * times the width, so it must stay within the child count.
     */
    private int mCurrentScreen;
    private final int DEFAULT_CURRENT_SCREEN=0;

    /**
     * init casts the constructor context to ScreenSlideActivity, so inflating this view anywhere
     * else throws ClassCastException.
     */
    private ScreenSlideActivity mLauncher;
    private Context mContext;

    private LauncherModel mModel;
    private LayoutInflater mInflater;

    private VelocityTracker mVelocityTracker = null;

    private Scroller mScroller;

    /**
     * Measured in pixels per second, because onTouchEvent asks the tracker for velocity over 1000
     * ms.
     */
    private final int SNAP_VELOCITY = 600;

    private int mTouchState = TOUCH_STATE_REST;

    private int mTouchSlop = 0;

    /**
     * Shared by both touch handlers. The intercept pass records the down position, and
     * onTouchEvent updates it after each drag step.
     */
    private float mLastMotionX = 0;
    private float mLastMotionY = 0;
    /**
     * onSizeChanged broadcasts this action once the workspace has a real height, after storing its
     * size in the application statics.
     */
    public static final String WORKSPACE_CREATE = "com.zbiglauncher.workspace.create";
    /**
     * snapToScreen, setCurrentScreen, removeScreen, removeFrontPage and onDeleteClick call this
     * listener without a null check, so it must be set before any of them run.
     */
    private PageSwitchListener mPageSwitchListener;

    public ScreenWorkspace(Context context) {
        super(context);
        init(context);
    }

    public ScreenWorkspace(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScreenWorkspace(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Shared by all three constructors. The workspace starts on page 0 with no scroll animation
     * running.
     */
    private void init(Context context) {
        mContext = context;
        mLauncher = (ScreenSlideActivity)context;
        mModel = LauncherModel.getInstance(); 
        mInflater = LayoutInflater.from(context);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mCurrentScreen = DEFAULT_CURRENT_SCREEN;
        mScroller = new Scroller(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (DEBG) {
            Log.e(TAG, "onInterceptTouchEvent-slop:" + mTouchSlop);
        }

        final int action = ev.getAction();
        // Once a drag is under way, every further move is claimed without re-checking the slop.
        if ((action == MotionEvent.ACTION_MOVE)
                && (mTouchState != TOUCH_STATE_REST)) {
            return true;
        }

        final float x = ev.getX();
        final float y = ev.getY();
        switch (action) {
        case MotionEvent.ACTION_DOWN: {
            if (DEBG) {
                Log.e(TAG, "onInterceptTouchEvent down start");
            }
            mLastMotionX = x;
            mLastMotionY = y;
            // On touch-down, if the animation still has at least a slop's distance to travel, the
            // touch counts as catching the moving page and the scroll continues. Otherwise the
            // animation is stopped and the touch goes to the child first.
            final int xDist = Math.abs(mScroller.getFinalX()
                    - mScroller.getCurrX());
            final boolean finishedScrolling = (mScroller.isFinished() || xDist < mTouchSlop);
            if (finishedScrolling) {
                mTouchState = TOUCH_STATE_REST;
                mScroller.abortAnimation();

            } else {
                mTouchState = TOUCH_STATE_SCROLLING;
            }
            if (DEBG) {
                Log.e(TAG, "" + mScroller.isFinished());
            }
            break;
        }
        case MotionEvent.ACTION_MOVE: {
            if (DEBG) {
                Log.e(TAG, "onInterceptTouchEvent move start");
            }
            // Only horizontal travel counts. A vertical swipe of any length leaves the gesture
            // with the page's children.
            final int xDiff = (int) Math.abs(mLastMotionX - x);
            if (xDiff > mTouchSlop)
                mTouchState = TOUCH_STATE_SCROLLING;
            else
                mTouchState = TOUCH_STATE_REST;
            if (DEBG) {
                Log.e(TAG, "onInterceptTouchEvent move end");
            }
            break;
        }
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            if (DEBG) {
                Log.e(TAG, "onInterceptTouchEvent up or cancel");
            }
            mTouchState = TOUCH_STATE_REST;
            break;
        }

        if (DEBG) {
            Log.e(TAG, mTouchState + "onInterceptTouchEvent ===="
                    + TOUCH_STATE_REST);
        }
        // Returning true sends this and later events of the gesture to onTouchEvent instead of the
        // child.
        return mTouchState != TOUCH_STATE_REST;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true below, so the workspace keeps getting the rest of a gesture it has
        // begun handling.
        super.onTouchEvent(event);
        if (DEBG) {
            Log.i(TAG, "--- onTouchEvent--> ");
            Log.e(TAG, "onTouchEvent start");

        }
        // The tracker is created on first use and recycled on UP or CANCEL, so each gesture
        // measures its velocity from a fresh tracker.
        if (mVelocityTracker == null) {
            if (DEBG) {
                Log.e(TAG, "onTouchEvent start-------** VelocityTracker.obtain");
            }
            mVelocityTracker = VelocityTracker.obtain();
        }

        mVelocityTracker.addMovement(event);
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            Log.e(TAG, "onTouchEvent MotionEvent.ACTION_DOWN");
            if (mScroller != null) {
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
            }
            mLastMotionX = x;
            break;
        case MotionEvent.ACTION_MOVE:
            if (DEBG) {
                Log.e(TAG, "onTouchEvent MotionEvent.ACTION_MOVE");
            }
            // Dragging the finger left gives a positive delta and moves toward the next page. For
            // example, a last x of 500 and a current x of 480 call scrollBy(20, 0).
            int deltaX = (int) (mLastMotionX - x);
            scrollBy(deltaX, 0);
            if (DEBG) {
                Log.e(TAG, "onTouchEvent--- MotionEvent.ACTION_MOVE--> deltaX is "
                        + deltaX);
            }
            mLastMotionX = x;
            break;
        case MotionEvent.ACTION_UP:
            if (DEBG) {
                Log.e(TAG, "onTouchEvent MotionEvent.ACTION_UP");
            }
            VelocityTracker velocityTracker = mVelocityTracker;
            // The unit of 1000 gives pixels per second, matching SNAP_VELOCITY.
            velocityTracker.computeCurrentVelocity(1000);
            int velocityX = (int) velocityTracker.getXVelocity();

            if (DEBG) {
                Log.e(TAG, "onTouchEvent ---velocityX---" + velocityX);
            }

            // A positive velocity means a rightward fling, which goes back one page. For example,
            // 800 px/s on page 2 snaps to page 1. A leftward fling of -800 px/s on the last page
            // has no next page, so it falls through to the nearest-page snap.
            if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0 ) {
                if (DEBG) {
                    Log.e(TAG, "snap left");
                }
                snapToScreen(mCurrentScreen - 1);
            } else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
                if (DEBG) {
                    Log.e(TAG, "onTouchEvent snap right");
                }
                snapToScreen(mCurrentScreen + 1);
            } else {
                snapToDestination();
            }
            
            if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }
            mTouchState = TOUCH_STATE_REST;
            break;
        case MotionEvent.ACTION_CANCEL:
            // A cancelled drag settles on the nearest page, like a slow release.
            snapToDestination();
            if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }
            mTouchState = TOUCH_STATE_REST;
            break;
        }
        return true;
    }

    private void snapToDestination() {
        final int scrollX = getScrollX();
        final int scrollY = getScrollY();
        if (DEBG) {
            Log.e(TAG, "### onTouchEvent snapToDestination ### scrollX is " + scrollX);
        }
        
        // Rounds to the nearest page. With width 1080, scrollX 600 gives (600 + 540) / 1080 = 1,
        // and scrollX 500 gives 0. A drag far left of the first page still lands on page 0.
        int destScreen = Math.max(0, (getScrollX() + getWidth() / 2) / getWidth());
        if (DEBG) {
            Log.e(TAG, "### onTouchEvent  ACTION_UP### dx destScreen " + destScreen);
        }
        
        snapToScreen(destScreen);
    }

    /**
     * Clamps only against the last page. Callers keep the index from going negative:
     * snapToDestination applies max(0, …) and the fling branch checks mCurrentScreen > 0.
     */
    private void snapToScreen(int whichScreen) {
        mCurrentScreen = whichScreen;
        if (mCurrentScreen > getChildCount() - 1) {
            mCurrentScreen = getChildCount() - 1;
        }
        
        // Distance from the current scroll to the target page's left edge. For example, page 2 at
        // width 1080 with scrollX 1500 gives dx = 2160 − 1500 = 660, animated over 1320 ms.
        int dx = mCurrentScreen * getWidth() - getScrollX();
        if (DEBG) {
            Log.e(TAG, "### onTouchEvent  ACTION_UP### dx is " + dx);
        }
        
        // Duration is 2 ms per pixel: a 540 px move animates for 1080 ms. Before the first layout
        // there is no width to move by; onMeasure scrolls to the page instead.
        if (getWidth() > 0) {
            mScroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx) * 2);
        }
        // The listener learns of the new page when the animation starts, not when it ends.
        mPageSwitchListener.onPageSwitch(getChildAt(mCurrentScreen), mCurrentScreen);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every page is measured exactly at the workspace's own size, so each one fills the
        // viewport.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        // Re-aligns the scroll to the current page whenever the width changes, for example after
        // rotation, without any animation.
        scrollTo(mCurrentScreen * width, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Pages are laid out left to right, each one workspace-width wide. A GONE child takes no
        // slot, so the pages after it move one width to the left.
        int count = getChildCount();
        int childleft = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                final int childWidth = getWidth();
                child.layout(childleft, 0, childleft + childWidth, getHeight());
                childleft += childWidth;
            }
        }
    }

    @Override
    public void computeScroll() {
        // The framework calls this while drawing. Each frame moves the scroll to the Scroller's
        // position and requests another frame, stopping once computeScrollOffset reports that the
        // animation has finished.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    public void addScreen(int position) {
        // Inflated with no parent attachment, then inserted at position, which shifts the pages
        // already at or after that index one slot right.
        View screen = mInflater.inflate(R.layout.workspace_screen, this, false);
        addView(screen, position);
        invalidate();
    }
    
    public void removeScreen(int position) {
        View screen = this.getChildAt(position);
        this.removeView(screen);
        // The listener is told after the view has left the workspace.
        mPageSwitchListener.onPageRemove(screen, position);
    }
    
    public int getCurrentScreen() {
        return mCurrentScreen;
    }

    /**
     * The listener receives onPageSwitch twice: once here and once more inside snapToScreen.
     */
    public void setCurrentScreen(int screen) {
        mCurrentScreen = screen;
        mPageSwitchListener.onPageSwitch(getChildAt(mCurrentScreen), mCurrentScreen);
        snapToScreen(screen);
    }
    
    public View getPageAt(int index) {
        return getChildAt(index);
    }
    
    public void setPageSwitchListener(PageSwitchListener pageSwitchListener) {
        mPageSwitchListener = pageSwitchListener;
    }
    
    public void addInScreen(ItemInfo item) {
        // item.screen is one-based, so screen 1 maps to child 0. Each page's first child is
        // expected to be its ViewItemContainer.
        ScreenViewGroup sg = (ScreenViewGroup) this.getChildAt(item.screen - 1);
        sg.addCustomView(item);
        ViewItemContainer c =(ViewItemContainer) sg.getChildAt(0);
        // Caches that page's wrapper list for onAddedClick1, which reads it without a null check.
        wrappers = c.getViewWrapper();
    }
    

    /**
     * Set only by addInScreen, so it reflects the page last filled through that method.
     */
    LinkedList<ViewWrapper> wrappers = null;
    
    public interface PageSwitchListener {
        public void onPageSwitch(View newPage, int newPageIndex);
        public void onPageRemove(View oldPage, int oldPageIndex);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Stores the size on every non-zero change, and broadcasts every time the height is
        // non-zero, not just on the first layout.
        if (w > 0) {
            ZBigLauncherApplication.WORKSPACE_WIDTH = w;
        }
        if (h > 0) {
            ZBigLauncherApplication.WORKSPACE_HEIGHT = h;
            Intent intent = new Intent(WORKSPACE_CREATE);
            mLauncher.sendBroadcast(intent);
        }
    }

    private void removeItem(ViewWrapper item) {
        // Uses the item's one-based screen to reach its page's container.
        ScreenViewGroup sg = (ScreenViewGroup) this.getChildAt(item.screen - 1);
        ViewItemContainer container = (ViewItemContainer) sg.getChildAt(0);
        container.removeItem(item);
    }

    /**
     * Removes the page that holds item, along with its container, then removes item from the page
     * before it and returns what ViewItemContainer.removeItem returns.
     */
    private ViewWrapper removeFrontPage(ViewWrapper item) {
        ScreenViewGroup sg1 = (ScreenViewGroup) this.getChildAt(item.screen - 1);
        ViewItemContainer container1 = (ViewItemContainer)sg1.getChildAt(0);  
        sg1.removeView(container1);

        // remove the page :delete page from workspace
        removeView(sg1);
        // Counted after the removal. For example, with 4 pages and item.screen 4, child 3 goes,
        // maxScreen is 3, and the listener receives 3.
        int maxScreen = getChildCount();
        ScreenUtil.setScreenDefaultSize(mContext, maxScreen - 1);
        mPageSwitchListener.onPageRemove(sg1, maxScreen);

        // item.screen − 2 is the zero-based index of the page before the one just removed. In the
        // example above, that is child 2, screen 3.
        ScreenViewGroup sg = (ScreenViewGroup) this.getChildAt(item.screen - 2);
        ViewItemContainer container = (ViewItemContainer)sg.getChildAt(0);
        ViewWrapper result = container.removeItem(item);
        container.invalidate();
        return result;
    }

    @Override
    public void onAddedClick(Intent data) {
        // Replaces the whole app list: every app tile row is deleted before the picked apps are
        // written.
        deleteFromDatabase();
        int maxScreen = getChildCount();
        // Runs from the highest index down so each removal leaves the indexes still to be removed
        // unchanged. Children 0 and 1 are kept.
        for (int screen = maxScreen - 1; screen >= 2; screen--) {
            removeScreen(screen);
        }

        Bundle bundle = data.getExtras();
        List<AppPickActivity.AppInfo> list = bundle.getParcelableArrayList("applist");

        ViewWrapper item = new ViewWrapper(null, 0, 0, 0, 0,
                2, 0, 2, 1, 1, "add_app_item_view_layout", null, null, null);
        // The returned wrapper is the cell right after the last placed app. With an empty list it
        // is the starting item unchanged.
        ViewWrapper result = addItemsToScreen(list, item);
        CustomViewInfo addappview = new CustomViewInfo();
        addappview.spanX = result.spanX;
        addappview.spanY = result.spanY;
        addappview.itemType = 2;
        addappview.layout = "add_app_item_view_layout";
        addappview.cellX = result.cellX;
        addappview.cellY = result.cellY;
        addappview.screen = result.screen;
        // updateToDatabase first deletes the old add-app row, so only one stays.
        updateToDatabase(item, addappview);

        // The back tile takes the cell that follows the add-app tile.
        ViewWrapper wpt = createWrapperItem(addappview);

        wpt.layout = "backtoandroid_view_layout";
        CustomViewInfo v = new CustomViewInfo();
        v.spanX = wpt.spanX;
        v.spanY = wpt.spanY;
        v.itemType = 2;
        v.layout = "backtoandroid_view_layout";
        v.cellX = wpt.cellX;
        v.cellY = wpt.cellY;
        v.screen = wpt.screen;
        updateToDatabase(wpt, v);
        // Restarts on the screen that holds the back tile.
        reload(v);
    }

    /**
     * Instead of updating views in place, this resets the light and camera state, then finishes
     * the activity and starts it again with the same intent plus a currentScreen extra.
     * Transitions are disabled on both sides so the restart shows no animation.
     */
    public void reload(CustomViewInfo v) {
        LightView.setStateFromSetting(mLauncher, 1);
        LightView.setHomeStateFromSetting(mLauncher, "lightClose");
        CameraUtil.closeCamera();

        ScreenUtil.setScreenDefaultSize(mLauncher, v.screen);
        Intent intent = mLauncher.getIntent();
        intent.putExtra("currentScreen", v.screen);
        mLauncher.overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        mLauncher.finish();
        mLauncher.overridePendingTransition(0, 0);
        mLauncher.startActivity(intent);

    }

    /**
     * Appends picked apps after the existing tiles on the page cached by addInScreen. The add-app
     * and back tiles move after the new apps, and unlike onAddedClick nothing is deleted first and
     * there is no reload.
     */
    public void onAddedClick1(Intent data) {
        Bundle bundle = data.getExtras();
        List<AppPickActivity.AppInfo> list = bundle.getParcelableArrayList("applist");
        for (int i=0; i<list.size(); i++) {
            Log.d(TAG, list.get(i).mAppName);
        }
        ViewWrapper backItem = null, item = null;
        int size = wrappers.size();
        // Works on copies of the two special tiles, since the originals leave the container below.
        for (int i = 0; i < size; i++) {
            if ("add_app_item_view_layout".equals(wrappers.get(i).layout)) {
                item = new ViewWrapper(wrappers.get(i));
            }
            if ("backtoandroid_view_layout".equals(wrappers.get(i).layout)) {
                backItem = new ViewWrapper(wrappers.get(i));
            }
        }
        removeItem(backItem);
        // A page holding a single wrapper holds only the back tile. That whole page is dropped,
        // and the add-app tile is taken from the page before it.
        if (size == 1) {
            item = removeFrontPage(backItem);
        } else {
            removeItem(item);
        }


        // New apps start in the cell the add-app tile occupied.
        ViewWrapper result = addItemsToScreen(list, item);

        CustomViewInfo addAppView = new CustomViewInfo();
        addAppView.spanX = result.spanX;
        addAppView.spanY = result.spanY;
        addAppView.itemType = 2;
        addAppView.layout = "add_app_item_view_layout";
        addAppView.cellX = result.cellX;
        addAppView.cellY = result.cellY;
        addAppView.screen = result.screen;
        updateToDatabase(item, addAppView);

        ViewWrapper wpt = createWrapperItem(addAppView);

        wpt.layout = "backtoandroid_view_layout";
        CustomViewInfo v = new CustomViewInfo();
        v.spanX = wpt.spanX;
        v.spanY = wpt.spanY;
        v.itemType = 2;
        v.layout = "backtoandroid_view_layout";
        v.cellX = wpt.cellX;
        v.cellY = wpt.cellY;
        v.screen = wpt.screen;
        updateToDatabase(wpt, v);


    }

    /**
     * Each app takes the cell item currently names, and item then advances one cell. For example,
     * three apps starting at screen 2 cell (0,0) fill (0,0), (1,0) and (0,1), and the method
     * returns screen 2 cell (1,1).
     */
    private ViewWrapper addItemsToScreen(List<AppPickActivity.AppInfo> list, ViewWrapper item) {
        for (int i = 0; i < list.size(); i++) {
            CustomViewInfo v = new CustomViewInfo();
            v.cellX = item.cellX;
            v.cellY = item.cellY;
            // Every app copies the starting item's span, but the next cell advances by one
            // whatever the span is.
            v.spanX = item.spanX;
            v.spanY = item.spanY;
            v.layout = "app_item_view_layout";
            v.itemType = 2;
            v.screen = item.screen;

            v.setIcon(getIconBitmap(list.get(i)));
            v.title = list.get(i).mAppName;
            Intent intent = createIntent(list.get(i));
            v.setIntent(intent);

            // The row is written before the wrapper advances, so each app's row records the cell
            // it was given.
            addToDatabase(v, list.get(i));
            item = createWrapperItem(v);
        }

        // Receives the screen of the free cell after the last app, which may be a screen with no
        // tile yet.
        ScreenUtil.setScreenDefaultSize(mContext, item.screen);

        return item;
    }

    // Next cell in a 2-column, 3-row grid, wrapping to the next screen
    private ViewWrapper createWrapperItem(CustomViewInfo v) {
        ViewWrapper wpt = new ViewWrapper();
        wpt.spanX = v.spanX;
        wpt.spanY = v.spanY;
        // For example, screen 3 cell (1,2) becomes cellX 2, which wraps to 0 with cellY 3; cellY
        // then wraps to 0 on screen 4. Layout and content are not copied; callers set the layout.
        wpt.cellX = v.cellX + 1;

        if (wpt.cellX == 2) {
            wpt.cellX = 0;
            wpt.cellY = v.cellY + 1;
        } else {
            wpt.cellY = v.cellY;
        }

        if (wpt.cellY == 3) {
            wpt.cellY = 0;
            wpt.screen = v.screen + 1;
        } else {
            wpt.screen = v.screen;
        }

        return wpt;
    }

    /**
     * The activity lookup only checks that the component exists, and its result is discarded.
     */
    private Intent createIntent(AppPickActivity.AppInfo appInfo) {


        String pkgName = appInfo.mAppPackageName;
        String clsName = appInfo.mAppClassName;
        Intent intent = new Intent();
        ComponentName cName;
        try {

            cName = new ComponentName(pkgName, clsName);
            mContext.getPackageManager().getActivityInfo(cName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            String[] packages = mContext.getPackageManager()
                    .currentToCanonicalPackageNames(new String[] { pkgName });
            cName = new ComponentName(packages[0], clsName);
            try {
                mContext.getPackageManager().getActivityInfo(cName, 0);
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }
        }
        intent.setComponent(cName);
        // These flags start the target app's task, or bring it forward, when the tile is launched
        // from the home screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        return intent;
    }

    private Bitmap getIconBitmap(AppPickActivity.AppInfo appInfo) {
        Bitmap iconBitmap;
        PackageManager manager = mLauncher.getPackageManager();

        ComponentName cName = new ComponentName(appInfo.mAppPackageName, appInfo.mAppClassName);
        Drawable icon = null;
        try {

            icon = manager.getActivityIcon(cName);
            // A BitmapDrawable hands back its own bitmap. Any other drawable is drawn into a new
            // ARGB_8888 bitmap at its intrinsic size.
            if (icon instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) icon;
                iconBitmap = bd == null ? null : bd.getBitmap();
            } else {
                iconBitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(),
                        icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(iconBitmap);
                icon.setBounds(0, 0, icon.getIntrinsicWidth(),icon.getIntrinsicHeight());
                icon.draw(canvas);
            }
        } catch (Exception e) {
            iconBitmap = null;
        }
        return iconBitmap;
    }

    private void updateToDatabase(ViewWrapper item, CustomViewInfo v) {
        // The two special tiles must each have a single row, so any old row with the same layout
        // is removed before the new one goes in.
        if ("add_app_item_view_layout".equals(item.layout)
                || "backtoandroid_view_layout".equals(item.layout)) {
            mContext.getContentResolver().delete(LauncherSettings.CONTENT_URI,
                    "layoutResource = ? ",
                    new String[]{item.layout});
        }

        // Only the position and layout are stored; these rows carry no intent, title or icon.
        ContentValues initialValues = new ContentValues();
        initialValues.put("screen", v.screen);
        initialValues.put("cellX", v.cellX);
        initialValues.put("cellY", v.cellY);
        initialValues.put("spanX",v.spanX);
        initialValues.put("spanY",v.spanY);
        initialValues.put("layoutResource",v.layout);
        initialValues.put("itemType",v.itemType);

        mContext.getContentResolver().insert(LauncherSettings.CONTENT_URI, initialValues);
    }


    private void addToDatabase(CustomViewInfo v, AppPickActivity.AppInfo appInfo) {
        ContentValues values = new ContentValues();
        String title = appInfo.mAppName;
        // Stored as PNG bytes, and only when an icon was obtained.
        byte[] blob = bitmapToByte(v.getIcon());

        // The intent is rebuilt here, so the package lookup runs again, and it is stored in its
        // URI string form.
        values.put("intent", createIntent(appInfo).toUri(0));
        values.put("title", title);
        values.put("itemType", v.itemType);
        values.put("screen", v.screen);
        values.put("cellX", v.cellX);
        values.put("cellY", v.cellY);
        values.put("spanX", v.spanX);
        values.put("spanY", v.spanY);
        if (blob != null) {
            values.put("icon", blob);
        }
        values.put("layoutResource",v.layout);

        mContext.getContentResolver().insert(LauncherSettings.CONTENT_URI, values);
    }

    private void deleteFromDatabase() {

        // Removes every app tile row, leaving the add-app and back tile rows in place.
        mContext.getContentResolver().delete(LauncherSettings.CONTENT_URI,
                "layoutResource = ? ",
                new String[]{"app_item_view_layout"});
    }

    @Override
    public void onDeleteClick(View delView) {

        // Deleting a tile shifts every later tile back one cell. The deleted item's page and all
        // pages after it are collected and cleared, the rows are rewritten, and the activity
        // reloads.
        if (delView instanceof AppItemView) {
            AppItemView appView = (AppItemView) delView;

            ViewWrapper delItem = appView.getWrapper();
            int cellX = delItem.cellX, cellY = delItem.cellY, screen = delItem.screen;

            int maxScreen = getChildCount();
            View sg = this.getChildAt(maxScreen - 1);

            ArrayList<ViewWrapper> wrappers = new ArrayList<ViewWrapper>();

            boolean willRemoveCurrentPage = false;
            // screen − 1 is the deleted item's zero-based page. Wrappers are gathered page by page
            // in grid order.
            for (int i = screen - 1; i < maxScreen; i++) {
                ScreenViewGroup sg1 = (ScreenViewGroup) this.getChildAt(i);
                ViewItemContainer container = (ViewItemContainer) sg1.getChildAt(0);

                wrappers.addAll(container.getViewWrapper());

                // The last page holding exactly one wrapper before the deletion will be empty
                // after the shift.
                if ((i == maxScreen - 1) && (container.getViewWrapper().size() == 1)) {
                    willRemoveCurrentPage = true;
                }

                container.clearWrappers();
                container.removeAllViews();
            }

            int position = 0;
            // If no wrapper matches, position stays 0 and the shift starts from the first tile on
            // the deleted item's page.
            for (int i = 0; i < wrappers.size(); i++) {
                ViewWrapper tmpWpl = wrappers.get(i);
                if (tmpWpl.cellX == cellX && tmpWpl.cellY == cellY
                        && tmpWpl.screen == screen) {
                    position = i;
                    break;
                }
            }

            ArrayList<ViewWrapper> newWrappers = new ArrayList<ViewWrapper>();
            ArrayList<ViewWrapper> insertWrappers = new ArrayList<ViewWrapper>();
            newWrappers.clear();

            for (int j = 0; j < position; j++) {
                newWrappers.add(wrappers.get(j));
            }

            // Shift every following item one cell back
            for (int i = position; i < wrappers.size() - 1; i++) {

                final ViewWrapper wpl = wrappers.get(i);

                ViewWrapper wpn = new ViewWrapper();
                wpn.cellX = wpl.cellX;
                wpn.cellY = wpl.cellY;

                // The cell stays where wrappers[i] was, but the content comes from wrappers[i +
                // 1]. For example, deleting A from A(0,0), B(1,0), C(0,1) gives B at (0,0), C at
                // (1,0), and leaves (0,1) empty.
                wpn.spanX = wrappers.get(i + 1).spanX;
                wpn.spanY = wrappers.get(i + 1).spanY;
                wpn.screen = wpl.screen;
                wpn.layout = wrappers.get(i + 1).layout;
                wpn.title = wrappers.get(i + 1).title;

                if (wrappers.get(i + 1).getBitmap() != null) {
                    wpn.setBitmap(wrappers.get(i + 1).getBitmap());
                }

                if (wrappers.get(i+1).getIntent() != null) {
                    wpn.setIntent(wrappers.get(i + 1).getIntent());
                }

                newWrappers.add(wpn);
                insertWrappers.add(wpn);

                // Each old row is removed by its position, or by layout for the add-app tile,
                // before the shifted rows are inserted.
                deleteFromDatabase(wpl);

            }
            // The final wrapper's old cell is now vacant, so its row goes too.
            deleteFromDatabase(wrappers.get(wrappers.size() - 1));

            if (willRemoveCurrentPage) {
                // remove the page :delete page under the workspace
                removeView(sg);

                // sg was taken before the loop as the last child. The listener receives the page
                // count from before the removal.
                ScreenUtil.setScreenDefaultSize(mContext, maxScreen - 1);
                mPageSwitchListener.onPageRemove(sg, maxScreen);
            }

            // A single object is overwritten on each pass. Earlier tiles in newWrappers kept their
            // rows, so they are not inserted again.
            CustomViewInfo tmp = new CustomViewInfo();
            for (int i = 0; i < newWrappers.size(); i++) {
                tmp.cellX = newWrappers.get(i).cellX;
                tmp.cellY = newWrappers.get(i).cellY;
                tmp.spanX = newWrappers.get(i).spanX;
                tmp.spanY = newWrappers.get(i).spanY;
                tmp.screen = newWrappers.get(i).screen;
                tmp.layout = newWrappers.get(i).layout;
                tmp.setIntent(newWrappers.get(i).getIntent());
                tmp.setIcon(newWrappers.get(i).getBitmap());
                tmp.title = newWrappers.get(i).title;
                tmp.itemType = 2;
            }
            // update the items to database
            insertNewItemsToDatabase(insertWrappers);
            // tmp holds the last tile, so the home restarts on the last page with the moved tiles.
            reload(tmp);

        }
    }

    private void insertNewItemsToDatabase(ArrayList<ViewWrapper> insertWrappers) {

        // Writes the same columns as addToDatabase with itemType fixed at 2. The intent and icon
        // are written only when present.
        int size = insertWrappers.size();
        for (int i = 0; i < size; i++) {
            ContentValues values = new ContentValues();

            if (insertWrappers.get(i).getIntent() != null) { 
                values.put("intent", insertWrappers.get(i)
                        .getIntent().toUri(0));
            }
            values.put("title", insertWrappers.get(i).title);
            values.put("itemType", 2);
            values.put("screen", insertWrappers.get(i).screen);
            values.put("cellX", insertWrappers.get(i).cellX);
            values.put("cellY", insertWrappers.get(i).cellY);
            values.put("spanX", insertWrappers.get(i).spanX);
            values.put("spanY", insertWrappers.get(i).spanY);

            if (insertWrappers.get(i).getBitmap() != null) {
                values.put("icon",bitmapToByte(insertWrappers.get(i).getBitmap()));
            }
            
            values.put("layoutResource",insertWrappers.get(i).layout);

            mContext.getContentResolver().insert(LauncherSettings.CONTENT_URI, 
                    values);
        }

    }

    /**
     * Returns null for a null bitmap. PNG is lossless, so the quality argument of 100 has no
     * effect.
     */
    private byte[] bitmapToByte(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        return os.toByteArray();

    }
    private void deleteFromDatabase(ViewWrapper wpl) {
        // The add-app tile is matched by layout, relying on updateToDatabase to keep a single such
        // row. Every other tile, the back tile included, is matched by its cell and screen, passed
        // as strings.
        if ("add_app_item_view_layout".equals(wpl.layout)) {
        mContext.getContentResolver().delete(LauncherSettings.CONTENT_URI,
                "layoutResource = ? ",
                new String[] {wpl.layout});
        } else {
        mContext.getContentResolver().delete(LauncherSettings.CONTENT_URI, 
                "cellX = ? and cellY = ? and screen = ? ",
                        new String[] { "" + wpl.cellX,
                        "" + wpl.cellY, "" + wpl.screen }); 
        }
    }

}
