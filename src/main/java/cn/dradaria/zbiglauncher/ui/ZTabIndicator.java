/*
 * Draws one indicator bitmap at the top of the view, centred horizontally on an x position set by
 * the caller.
 */
package cn.dradaria.zbiglauncher.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.dradaria.zbiglauncher.R;

public class ZTabIndicator extends View {
    private int mStartX = 0;

    public ZTabIndicator(Context context) {
        super(context);
    }

    public ZTabIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZTabIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only stores the position; the caller must invalidate the view for the new position to be
     * drawn.
     */
    public void setStartX(int x) {
        mStartX = x;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawIndicatorView(canvas);
    }

    protected void drawIndicatorView(Canvas canvas) {
        // 加载图片
        Bitmap bIndicatorBmp = BitmapFactory.decodeResource(getResources(),
                R.drawable.nubia_res_tab_indicator);
        // Subtracting half the bitmap width centres it on mStartX; for example, a 40 px wide
        // bitmap at mStartX=100 is drawn from x=60 to x=140.
        canvas.drawBitmap(bIndicatorBmp, mStartX - bIndicatorBmp.getWidth() / 2, 0, null);
        RectF rectIndicator = new RectF();
        rectIndicator.set(mStartX - bIndicatorBmp.getWidth() / 2, getHeight()
                - bIndicatorBmp.getHeight(), mStartX + bIndicatorBmp.getWidth() / 2, getHeight());
    }
}
