/*
 * Forwards debug, error and info messages to android.util.Log only when BuildConfig.DEBUG is true;
 * otherwise every call returns without logging.
 */
package cn.dradaria.zbiglauncher.util;

import cn.dradaria.zbiglauncher.BuildConfig;

/**
 * The app's log: passes on to android.util.Log while BuildConfig.DEBUG is set.
 */
public class Log {

    public static void d(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            android.util.Log.e(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            android.util.Log.i(tag, msg);
        }
    }
}
