/*
 * Makes each child fill the whole page. onMeasure takes the size offered by the parent as its own
 * and forces every child to exactly that size. onLayout places every child at the origin, covering
 * the page. addCustomView forwards a tile to child 0, so that child must already be a
 * ViewItemContainer when it is called.
 */
package cn.dradaria.zbiglauncher.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.zbiglauncher.model.ItemInfo;

/**
 * One page of the workspace. Its child 0 is the ViewItemContainer that holds the page's tiles,
 * laid out over the whole page.
 */
public class ScreenViewGroup extends ViewGroup {

    public ScreenViewGroup(Context context) {
        super(context);
    }

    public ScreenViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScreenViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addCustomView(ItemInfo item) {
        ((ViewItemContainer) getChildAt(0)).addChildView(item);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getSize ignores the spec's mode, so under an UNSPECIFIED spec the page and its children
        // take whatever size the spec carries, often 0.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, r - l, b - t);
        }
    }
}
