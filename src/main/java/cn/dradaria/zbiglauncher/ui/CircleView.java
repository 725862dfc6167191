/*
 * Draws through a cached BitmapShader. Each onDraw rebuilds only the shader matrix, and it
 * rebuilds the shader itself only when the drawable's bitmap changes.
 */
package cn.dradaria.zbiglauncher.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.dradaria.zbiglauncher.R;

/**
 * Shows its bitmap centre-cropped into a circle, ringed by a border of border_width and
 * border_color (R.styleable.CircleView). A drawable that is not a bitmap draws as in ImageView.
 */
public class CircleView extends ImageView {
    private final int mBorderWidth;
    private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mShaderMatrix = new Matrix();
    /**
     * The bitmap the current shader was built for; onDraw compares it by identity.
     */
    private Bitmap mShaderBitmap;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleView);
        mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleView_border_width, 0);
        int borderColor = a.getColor(R.styleable.CircleView_border_color, Color.WHITE);
        a.recycle();
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mBorderWidth);
        mBorderPaint.setColor(borderColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        Bitmap bitmap = drawable instanceof BitmapDrawable
                ? ((BitmapDrawable) drawable).getBitmap() : null;
        // Falls back to ImageView's drawing when there is no bitmap or the view has no size yet.
        if (null == bitmap || 0 == getWidth() || 0 == getHeight()) {
            super.onDraw(canvas);
            return;
        }
        if (bitmap != mShaderBitmap) {
            mShaderBitmap = bitmap;
            mBitmapPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP));
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is half the shorter side, so the circle touches that side's edges.
        float radius = Math.min(cx, cy);
        // Scales the shorter side of the bitmap to the circle's diameter and centres it.
        float scale = 2 * radius / Math.min(bitmap.getWidth(), bitmap.getHeight());
        // For example, a 100 by 80 view with a 200 by 100 bitmap gives radius 40 and scale 0.8.
        // The image becomes 160 by 80 and is translated by (-30, 0), so its middle fills the
        // circle.
        mShaderMatrix.setScale(scale, scale);
        mShaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f,
                cy - bitmap.getHeight() * scale / 2f);
        mBitmapPaint.getShader().setLocalMatrix(mShaderMatrix);
        // The photo stops one border width inside the edge, and the ring's stroke, centred half a
        // border in, covers the band between. Radius 40 with border 4 gives a photo of radius 36
        // and a ring from 36 to 40.
        canvas.drawCircle(cx, cy, radius - mBorderWidth, mBitmapPaint);
        if (mBorderWidth > 0) {
            canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorderPaint);
        }
    }
}
