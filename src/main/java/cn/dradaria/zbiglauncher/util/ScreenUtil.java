/*
 * Persists the default screen size as an int in the "zbiglauncher.preference" preferences, a file
 * separate from "shared_file". Reads fall back to the zbiglauncher_default_screen_size integer
 * resource until setScreenDefaultSize has stored a value.
 */
package cn.dradaria.zbiglauncher.util;

import android.content.Context;
import android.content.SharedPreferences;

import cn.dradaria.zbiglauncher.R;

public class ScreenUtil {

    private static final String ZBIGLAUNCHER_PREFERENCE = "zbiglauncher.preference";
    public static String DEFAULT_SCREEN_SIZE = "default_screen_size";

    public static int getScreenDefaultSize(Context context) {
        SharedPreferences sp = context.getSharedPreferences(ZBIGLAUNCHER_PREFERENCE,
                Context.MODE_PRIVATE);
        // The resource default is read on each call and is not written back to the preferences.
        return sp.getInt(DEFAULT_SCREEN_SIZE, context.getResources().getInteger(
                R.integer.zbiglauncher_default_screen_size));
    }

    public static void setScreenDefaultSize(Context context, int newScreenSize) {
        SharedPreferences sp = context.getSharedPreferences(ZBIGLAUNCHER_PREFERENCE,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(DEFAULT_SCREEN_SIZE, newScreenSize);
        // commit writes synchronously before returning.
        editor.commit();
    }
}
