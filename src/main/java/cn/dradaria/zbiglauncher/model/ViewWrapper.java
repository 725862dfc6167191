/*
 * Mutable record that ties a placed tile's View to its pixel bounds, its launcher placement (page,
 * cell and span) and the data it shows: layout name, title, bitmap and intent.
 */
package cn.dradaria.zbiglauncher.model;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

/**
 * One placed tile: its view, its bounds in the page and its launcher row.
 */
public class ViewWrapper {

    public View view;

    /**
     * Pixel bounds of the tile within its page.
     */
    public int left;
    public int top;
    public int right;
    public int bottom;

    public int screen;
    public int cellX;
    public int cellY;
    public int spanX;
    public int spanY;

    public String layout;

    public String title;

    public Intent intent;

    private Bitmap bitmap;

    public ViewWrapper() {
    }

    /**
     * Copies field by field, so the view, bitmap and intent objects are shared with w, not
     * duplicated.
     */
    public ViewWrapper(ViewWrapper w) {
        this(w.view, w.left, w.top, w.right, w.bottom, w.screen, w.cellX, w.cellY, w.spanX,
                w.spanY, w.layout, w.bitmap, w.title, w.intent);
    }

    /**
     * The argument order differs from the field order: bitmap comes before title and intent.
     */
    public ViewWrapper(View view, int left, int top, int right, int bottom, int screen,
            int cellX, int cellY, int spanX, int spanY, String layout, Bitmap bitmap,
            String title, Intent intent) {
        this.view = view;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.screen = screen;
        this.cellX = cellX;
        this.cellY = cellY;
        this.spanX = spanX;
        this.spanY = spanY;
        this.layout = layout;
        this.bitmap = bitmap;
        this.title = title;
        this.intent = intent;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }
}
