/*
 * Resizes tile bitmaps for the screen. getScaledBitmap scales by ScreenSlideActivity.mDensity
 * divided by the art density of 2. getLayerDrawable draws an icon centred on a frame into a new
 * ARGB_8888 bitmap.
 */
package cn.dradaria.zbiglauncher.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import cn.dradaria.zbiglauncher.ui.ScreenSlideActivity;

/**
 * Scales the tile art, drawn for a density of 2, to the screen's density.
 */
public class PhotoScaledUtil {

    private static final float ART_DENSITY = 2.0f;

    public static Bitmap getScaledBitmap(Bitmap bitmap) {
        float scale = ScreenSlideActivity.mDensity / ART_DENSITY;
        // A null bitmap, a non-positive scale, or a density of exactly 2 returns the input
        // unchanged. For example, mDensity 3 gives scale 1.5, so a 100×60 bitmap becomes 150×90.
        if (bitmap == null || scale <= 0 || scale == 1) {
            return bitmap;
        }
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Draws the icon centred over the frame, scaled to fit inside it.
     */
    public static Bitmap getLayerDrawable(Bitmap frame, Bitmap icon) {
        if (icon == null) {
            return frame;
        }
        Bitmap result = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(frame, 0, 0, null);
        // The icon only ever shrinks. For a 100×100 frame and a 200×50 icon, scale is min(1, 0.5,
        // 2) = 0.5, so the icon becomes 100×25 and is drawn at (0, 37.5).
        float scale = Math.min(1f, Math.min((float) frame.getWidth() / icon.getWidth(),
                (float) frame.getHeight() / icon.getHeight()));
        int width = Math.max(1, Math.round(icon.getWidth() * scale));
        int height = Math.max(1, Math.round(icon.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(icon, width, height, true);
        canvas.drawBitmap(scaled, (frame.getWidth() - width) / 2f,
                (frame.getHeight() - height) / 2f, null);
        return result;
    }
}
