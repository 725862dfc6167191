/*
 * Reads and writes int values in the "shared_file" preferences, the file LocationUtil also writes;
 * each call opens the preferences again from the given context.
 */
package cn.dradaria.zbiglauncher.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedFileUtil {
    public final static String SHARED_FILE = "shared_file";

    private static SharedPreferences getSharedPreference(Context context) {
        return context.getSharedPreferences(SHARED_FILE,
                Context.MODE_PRIVATE);
    }

    public static int getIntValue(Context context, String key, int defaultValue) {
        SharedPreferences shared = getSharedPreference(context);
        return shared.getInt(key, defaultValue);
    }

    public static void putIntValue(Context context, String key, int value) {
        SharedPreferences shared = getSharedPreference(context);
        // commit blocks until written; its boolean result is dropped, so a failed write goes
        // unreported.
        shared.edit().putInt(key, value).commit();
    }
}
