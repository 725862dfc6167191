/*
 * Process-wide bitmap cache keyed by string, reached only through the lazily created getInstance
 * singleton.
 */
package cn.dradaria.zbiglauncher.util;

import android.graphics.Bitmap;

import java.util.WeakHashMap;

public class ImageMemeryCache {

	private static ImageMemeryCache mInstance = null;
	/**
	 * WeakHashMap holds its keys weakly, so an entry can vanish once no other code references that
	 * key String object, and a later lookup then returns null.
	 */
	private WeakHashMap<String, Bitmap> map = null;

	private ImageMemeryCache() {
		map = new WeakHashMap<String, Bitmap>();
	}

	public static ImageMemeryCache getInstance() {
		if (mInstance == null) {
			synchronized (ImageMemeryCache.class) {
				if (mInstance == null) {
					mInstance = new ImageMemeryCache();
				}
			}
		}
		return mInstance;
	}

	public void putImageCache(String key, Bitmap bm) {
		// A null key or bitmap is silently ignored, so nothing is stored.
		if (key != null && bm != null) {
			map.put(key, bm);
		}
	}

	public Bitmap getImageCache(String key) {
		Bitmap bmp = null;
		if (key != null) {
			bmp = map.get(key);
		}
		return bmp;
	}
}
