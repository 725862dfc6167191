/*
 * Draws page dots for a ScreenWorkspace. setWorkspace registers the view as the workspace's page
 * listener, so page switches move the filled dot and page removals shrink the count. The owner
 * sets the initial count with setCount. Colours, radius, stroke and centring come from XML
 * attributes, with resource defaults as fallback.
 */
package cn.dradaria.zbiglauncher.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.dradaria.zbiglauncher.R;

/**
 * A row of dots, one per workspace page, the current page's dot filled.
 */
public class CirclePageIndicator extends View implements ScreenWorkspace.PageSwitchListener {
    /**
     * Background fill drawn for every dot.
     */
    private final Paint mPaintPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Outline of every dot, drawn only when its width is positive.
     */
    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Fill of the current page's dot, drawn last, over the others.
     */
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mRadius;
    /**
     * When true, onDraw shifts the row right by a computed offset; otherwise the first dot sits at
     * the left padding.
     */
    private boolean mCentered;
    private int mCount;
    private int mCurrentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        final Resources res = getResources();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator);
        mCentered = a.getBoolean(R.styleable.CirclePageIndicator_centered,
                res.getBoolean(R.bool.default_circle_indicator_centered));
        mPaintPageFill.setStyle(Paint.Style.FILL);
        mPaintPageFill.setColor(a.getColor(R.styleable.CirclePageIndicator_pageColor,
                res.getColor(R.color.default_circle_indicator_page_color)));
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setColor(a.getColor(R.styleable.CirclePageIndicator_strokeColor,
                res.getColor(R.color.default_circle_indicator_stroke_color)));
        mPaintStroke.setStrokeWidth(a.getDimension(R.styleable.CirclePageIndicator_strokeWidth,
                res.getDimension(R.dimen.default_circle_indicator_stroke_width)));
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(a.getColor(R.styleable.CirclePageIndicator_fillColor,
                res.getColor(R.color.default_circle_indicator_fill_color)));
        mRadius = a.getDimension(R.styleable.CirclePageIndicator_radius,
                res.getDimension(R.dimen.default_circle_indicator_radius));
        // Reads android:background through the styleable and sets it here; without that attribute
        // the view's own background is left as it is.
        if (a.getDrawable(R.styleable.CirclePageIndicator_android_background) != null) {
            setBackground(a.getDrawable(R.styleable.CirclePageIndicator_android_background));
        }
        a.recycle();
    }

    public void setWorkspace(ScreenWorkspace workspace) {
        workspace.setPageSwitchListener(this);
    }

    public void setCount(int count) {
        // The count changes only here and in onPageRemove; switching pages never alters it.
        mCount = count;
        invalidate();
    }

    public int getCount() {
        return mCount;
    }

    public void setCurrentItem(int item) {
        mCurrentPage = item;
        invalidate();
    }

    public int getCurrentItem() {
        return mCurrentPage;
    }

    @Override
    public void onPageSwitch(View newPage, int newPageIndex) {
        setCurrentItem(newPageIndex);
    }

    @Override
    public void onPageRemove(View oldPage, int oldPageIndex) {
        // The count never drops below 0, and the current page is pulled back into range: count 3
        // on page 2 becomes count 2 on page 1.
        mCount = Math.max(0, mCount - 1);
        setCurrentItem(Math.min(mCurrentPage, Math.max(0, mCount - 1)));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is whatever the parent offers. Height fits one dot plus stroke, padding and 1 px,
        // so radius 6, stroke 1 and no padding give 14.
        int height = (int) (2 * mRadius + mPaintStroke.getStrokeWidth() + getPaddingTop()
                + getPaddingBottom() + 1);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCount == 0) {
            return;
        }
        // Dot centres lie three radii apart, which leaves a gap of one radius between neighbours.
        final float threeRadius = mRadius * 3;
        final float y = getHeight() / 2f;
        // Without centring, the first dot's left edge touches the left padding.
        float left = getPaddingLeft() + mRadius;
        if (mCentered) {
            left += ((getWidth() - getPaddingLeft() - getPaddingRight())
                    - (mCount * threeRadius - mRadius)) / 2f - mRadius;
        }
        for (int i = 0; i < mCount; i++) {
            float x = left + i * threeRadius;
            canvas.drawCircle(x, y, mRadius, mPaintPageFill);
            if (mPaintStroke.getStrokeWidth() > 0) {
                canvas.drawCircle(x, y, mRadius, mPaintStroke);
            }
        }
        // The filled dot uses the same spacing from mCurrentPage, so page 2 sits six radii right
        // of the first dot.
        canvas.drawCircle(left + mCurrentPage * threeRadius, y, mRadius, mPaintFill);
    }
}
