/*
 * Replaces WallpaperManager's answers in Robolectric tests. getWallpaperInfo reports that no live
 * wallpaper is set, and getDrawable paints a new single-colour bitmap sized from the application's
 * display metrics. Code that scrolls a wide wallpaper across the home pages then has real pixels
 * to draw.
 */
package cn.dradaria.zbiglauncher;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's wallpaper (robolectric.properties names it): a plain static one, twice the screen's
 * width, as a device has. It takes the place of Robolectric's own wallpaper shadow, which names a
 * class that android-all 15 lacks.
 */
@Implements(WallpaperManager.class)
public class HostWallpaper {

    @Implementation
    protected WallpaperInfo getWallpaperInfo() {
        // Null means a static image rather than a live wallpaper, so callers go on to getDrawable
        // for the picture.
        return null;
    }

    @Implementation
    protected Drawable getDrawable() {
        DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        // Each call allocates a new bitmap, and nothing is cached; on a 1080-pixel-wide display it
        // is 2160 pixels wide and as tall as the display.
        Bitmap wallpaper = Bitmap.createBitmap(dm.widthPixels * 2, dm.heightPixels,
                Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(0xFF26415A);
        return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), wallpaper);
    }
}
