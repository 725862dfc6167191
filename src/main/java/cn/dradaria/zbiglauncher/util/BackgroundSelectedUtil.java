/*
 * Static helpers that style a launcher tile from its ViewWrapper. One picks a background resource
 * by the tile's cell and layout, one draws the icon layered onto a shape chosen by the cell, and
 * one scales the icon against a reference drawable. setLayerDrawable keeps its last composed
 * bitmap in the static bm so that recycleBitmap can free it; the result of setImageIcon is not
 * kept there.
 */
package cn.dradaria.zbiglauncher.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import cn.dradaria.zbiglauncher.R;
import cn.dradaria.zbiglauncher.model.ViewWrapper;
import cn.dradaria.zbiglauncher.ui.ScreenSlideActivity;

public class BackgroundSelectedUtil {

    /**
     * Holds only the bitmap from the latest setLayerDrawable call; each call replaces it, and
     * earlier bitmaps stay with the views that show them.
     */
    private static Bitmap bm = null;

    public static void setBackground(Context mContext, View itemView, ViewWrapper wrapper) {
        int positionX = wrapper.cellX;
        int positionY = wrapper.cellY;
        String layout = wrapper.layout;
        itemView.setBackgroundResource(getBackgroundResouceId(positionX, positionY, layout));
    }

    /**
     * Every branch, and the add-app override, yields app_translucent_bg, so all cells get the same
     * background. layout must not be null, or equals throws NullPointerException.
     */
    private static int getBackgroundResouceId(int x, int y, String layout) {
        int resourceId = R.drawable.app_translucent_bg;
        if (x == 0 && y == 0) { // 左上角
            resourceId = R.drawable.app_translucent_bg;
        } else if (x == 1 && y == 0) { // 右上角
            resourceId = R.drawable.app_translucent_bg;
        } else if (x == 0 && y == 1) { // 左中间
            resourceId = R.drawable.app_translucent_bg;
        } else if (x == 1 && y == 1) { // 右中间
            resourceId = R.drawable.app_translucent_bg;
        } else if (x == 0 && y == 2) { // 左边底部
            resourceId = R.drawable.app_translucent_bg;
        } else if (x == 1 && y == 2) {// 右边底部
            resourceId = R.drawable.app_translucent_bg;
        } else if (x == 0 && y == 3) { // 左下角
            resourceId = R.drawable.app_translucent_bg;
        } else {
            resourceId = R.drawable.app_translucent_bg;
        }
        
        if (layout.equals("add_app_item_view_layout")) {
             resourceId = R.drawable.app_translucent_bg; 
        }

        return resourceId;
    }
    
    public static void setLayerDrawable(Context mContext, ImageView image, ViewWrapper wrapper) {
        int positionX = wrapper.cellX;
        int positionY = wrapper.cellY;

        // The drawable is cast to BitmapDrawable, so the chosen resources must be plain bitmaps;
        // PhotoScaledUtil scales the shape first and then layers it with the wrapper's icon.
        int circleDrawableId = getCircleDrawableResouceId(positionX, positionY);
        BitmapDrawable drawable = (BitmapDrawable) mContext.getResources().getDrawable(circleDrawableId);
        bm = PhotoScaledUtil.getLayerDrawable(PhotoScaledUtil.getScaledBitmap(drawable.getBitmap()), wrapper.getBitmap());
        image.setImageBitmap(bm);
    }
    
    /**
     * For rows 0 to 2 and for cell (0,3), icon_fang goes where cellX+cellY is even and icon_yuan
     * where it is odd; every other cell gets icon_fang.
     */
    private static int getCircleDrawableResouceId(int x, int y) {
        int resourceId = R.drawable.icon_fang;
        if (x == 0 && y == 0) { // 左上角
            resourceId = R.drawable.icon_fang;
        } else if (x == 1 && y == 0) { // 右上角
            resourceId = R.drawable.icon_yuan;
        } else if (x == 0 && y == 1) { // 左中间
            resourceId = R.drawable.icon_yuan;
        } else if (x == 1 && y == 1) { // 右中间
            resourceId = R.drawable.icon_fang;
        } else if (x == 0 && y == 2) { // 左边底部
            resourceId = R.drawable.icon_fang;
        } else if (x == 1 && y == 2) {// 右边底部
            resourceId = R.drawable.icon_yuan;
        } else if (x == 0 && y == 3) { // 左下角
            resourceId = R.drawable.icon_yuan;
        } else {
            resourceId = R.drawable.icon_fang;
        }
        return resourceId;
    }
    
    /**
     * Does nothing when no bitmap is held or it is already recycled, and the field is nulled, so a
     * second call has no effect. Views still showing this bitmap must not draw it afterwards.
     */
    public static void recycleBitmap() {
        if ((bm != null) && !bm.isRecycled()) {
            bm.recycle();
            bm = null;
        }
    }
    
    public static void setImageIcon(Context mContext, ImageView image, ViewWrapper wrapper) {
        BitmapDrawable referenceDrawable = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.icon_camera);
        Bitmap referenceBitmap = referenceDrawable.getBitmap();
        Bitmap iconBitmap = wrapper.getBitmap();
        
        // Scales the icon so its width becomes one third of the reference width times
        // ScreenSlideActivity.mDensity. With a 180 px reference, density 2 and a 96 px icon, scale
        // = 120/96 = 1.25, giving an icon 120 px wide. Both axes use the same factor, so the
        // aspect ratio is kept.
        float scale = (referenceBitmap.getWidth() * ScreenSlideActivity.mDensity/3.0f) / iconBitmap.getWidth();
        Log.d("xxx", "referenceBitmap.getWidth() = "+referenceBitmap.getWidth());
        Log.d("xxx", "iconBitmap.getWidth() = "+iconBitmap.getWidth());
        Log.d("xxx", "setImageIcon scale = "+scale);
        
        Matrix m = new Matrix();
        m.postScale(scale, scale);
        // This local bm hides the static field, so recycleBitmap does not release the scaled copy.
        Bitmap bm = Bitmap.createBitmap(iconBitmap, 0, 0, iconBitmap.getWidth(), iconBitmap.getHeight(), m, true);
        Log.d("xxx", "bm.getWidth() = "+bm.getWidth());
        image.setImageBitmap(bm);
    }
}
