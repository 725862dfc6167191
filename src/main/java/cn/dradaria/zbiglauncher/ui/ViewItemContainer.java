/*
 * Lays out launcher tiles on a grid two cells wide and three cells tall. addChildView turns an
 * ItemInfo into a ViewWrapper that holds the inflated view and its pixel bounds, and appends it to
 * wrappers. It then re-adds every wrapper's view as a child, in list order. onLayout places child
 * i at the bounds of wrappers entry i, so the child list and the wrapper list must stay in step.
 * onSizeChanged takes the cell size from the view's real size and rewrites the bounds of every
 * wrapper.
 */
package cn.dradaria.zbiglauncher.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.zbiglauncher.ZBigLauncherApplication;
import cn.dradaria.zbiglauncher.model.CustomViewInfo;
import cn.dradaria.zbiglauncher.model.ItemInfo;
import cn.dradaria.zbiglauncher.model.ViewWrapper;

import java.util.LinkedList;

public class ViewItemContainer extends ViewGroup {
    
    private Context mContext;
    private ScreenSlideActivity mLauncher;
    private ScreenWorkspace mWorkspace;
    
    /**
     * These defaults split the application's workspace size into 3 rows and 2 columns, and are
     * used for any tile built before the first onSizeChanged.
     */
    private int mCellHeight = ZBigLauncherApplication.WORKSPACE_HEIGHT / 3;
    private int mCellWidth = ZBigLauncherApplication.WORKSPACE_WIDTH / 2;
    
    /**
     * Holds one entry per child, in the same order as the children; callers share it through
     * getViewWrapper.
     */
    private LinkedList<ViewWrapper> wrappers = new LinkedList<ViewWrapper>();
    
    public ViewItemContainer(Context context) {
        super(context);
        
        init(context);
    }
    
    public ViewItemContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        init(context);
    }
    
    public ViewItemContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        // The view must be created with a ScreenSlideActivity as its context, or this cast throws
        // ClassCastException. The workspace is read only once, here, and later given to tiles as
        // their click listener.
        mLauncher = (ScreenSlideActivity)context;
        mWorkspace = mLauncher.getWorkspace();
        wrappers.clear();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        int count = getChildCount();
        // Every child gets the parent's own measure specs unchanged; placement does not use the
        // measured size, since onLayout takes the wrapper bounds.
        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);
            child.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        
        int count = getChildCount();

        // 根据保存的视图属性，将子视图放到ViewGroup中的指定位置
        for (int i = 0; i < count; ++i) {
            View view = getChildAt(i);
            // Child i is paired with wrapper i, which holds because addChildView adds children in
            // wrappers order; with an empty list no child is positioned.
            if(wrappers.size()>0&&wrappers.get(i)!=null){
                view.layout(wrappers.get(i).left, wrappers.get(i).top, wrappers.get(i).right, wrappers.get(i).bottom);
            }
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A zero size keeps the previous cell size. Example: w=720 and h=1080 give 360x360 cells,
        // so a tile at cellX=1, cellY=2 with a 1x1 span gets left 360, right 720, top 720 and
        // bottom 1080.
        if (w>0) {
            mCellWidth = w/2;
        }
        if (h>0) {
            mCellHeight = h /3;
        }
        // Tiles bound before the size was known get their cell bounds now.
        for (ViewWrapper wrapper : wrappers) {
            wrapper.left = wrapper.cellX * mCellWidth;
            wrapper.right = wrapper.left + mCellWidth * wrapper.spanX;
            wrapper.top = wrapper.cellY * mCellHeight;
            wrapper.bottom = wrapper.top + mCellHeight * wrapper.spanY;
        }
    }
    
    /**
     * Every call rebuilds the whole child list from wrappers, so existing tiles are removed and
     * re-added rather than kept in place.
     */
    public void addChildView(ItemInfo item) {
        makeWrapperView(wrappers, item);
        
        // 移除全部子视图后按wrappers重新添加
        removeAllViews();
        for(int i=0;i<wrappers.size();i++){
            addView(wrappers.get(i).view);
        }
        
        invalidate();
        
    }
    
    private void makeWrapperView(LinkedList<ViewWrapper> wrappers, ItemInfo item) {
        int pointX = item.cellX;
        int pointY = item.cellY;
        int spanX = item.spanX;
        int spanY = item.spanY;
        
        // Bounds are the cell index times the cell size, extended by the span, using whatever cell
        // size is current; onSizeChanged rewrites them later.
        int left = pointX * mCellWidth;
        int right = left + mCellWidth * spanX;
        int top = pointY * mCellHeight;
        int bottom = top + mCellHeight * spanY;
        
        ViewWrapper  wrapper = new ViewWrapper();
        wrapper.cellX = item.cellX;
        wrapper.cellY = item.cellY;
        wrapper.spanX = item.spanX;
        wrapper.spanY = item.spanY;
        wrapper.view = createCustomView(item);
        wrapper.left = left;
        wrapper.right = right;
        wrapper.top  = top;
        wrapper.bottom = bottom;
        wrapper.screen = item.screen;
        // From here on the item must be a CustomViewInfo, or the cast throws ClassCastException.
        wrapper.layout = ((CustomViewInfo)item).layout;
        if (((CustomViewInfo)item).getIcon() != null) {
            wrapper.setBitmap(((CustomViewInfo)item).getIcon());
        }
        wrapper.title = ((CustomViewInfo)item).title;
        if (((CustomViewInfo)item).getIntent()!=null) {
            wrapper.setIntent(((CustomViewInfo)item).getIntent());
        }
        // Both tile view types keep a back reference to their wrapper.
        if (wrapper.view instanceof AppItemView) {
            AppItemView itemView = (AppItemView)wrapper.view;
            itemView.setWrapper(wrapper);
           
        }
        
        if (wrapper.view instanceof AddAppItemView) {
            AddAppItemView itemView = (AddAppItemView)wrapper.view;
            itemView.setWrapper(wrapper);
        }
        
        wrappers.add(wrapper);
    }
    
    private View createCustomView(ItemInfo item) {
        View view = null;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        
        // 2: 自定义视图类型的条目
        if (item.itemType == 2) {
            // Resolves the layout by its full "package:layout/name" form taken from the item's
            // layout string; an unknown name yields id 0, which makes inflate throw. Items of any
            // other itemType get a null view.
            int layout_id = getResources().getIdentifier(mContext.getPackageName()+":layout/"+
                                                             ((CustomViewInfo)item).layout, null, null);
            // Inflated with no parent, so the layout params of the root element are not applied.
            view = inflater.inflate(layout_id, null);
            // The layout name decides the cast: these names must inflate to AddAppItemView and
            // AppItemView roots, which receive the workspace as their listener.
            if (((CustomViewInfo)item).layout.equals("add_app_item_view_layout")) {
                ((AddAppItemView)view).setPreviewClickListener(mWorkspace);
            }
            if (((CustomViewInfo)item).layout.equals("app_item_view_layout") ) {
                ((AppItemView)view).setDeleteClickListener(mWorkspace);
            }
        }
        
        return view;
    }
    
    /**
     * Returns the live list, not a copy; changing it changes how onLayout places the children.
     */
    public LinkedList<ViewWrapper> getViewWrapper() {
        return wrappers;
    }
    
    /**
     * Only the list is cleared; attached children stay until addChildView next rebuilds them.
     */
    public void clearWrappers() {
        wrappers.clear();
    }
    
    /**
     * Removes and returns the first wrapper whose layout is add_app_item_view_layout or
     * backtoandroid_view_layout, matching by layout name alone, or returns null when there is
     * none. The child view is not detached here.
     */
    public ViewWrapper removeItem(ViewWrapper item) {
        for(int i=0;i<wrappers.size();i++) {
            if("add_app_item_view_layout".equals(wrappers.get(i).layout)) {
                return wrappers.remove(i);
            } else if ("backtoandroid_view_layout".equals(wrappers.get(i).layout)){
                return wrappers.remove(i);
            }
        }
        return null;
    }
}
