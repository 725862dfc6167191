/*
 * Static helpers that query and switch network state. isConnected reads the active network from
 * ConnectivityManager; the mobile-data pair calls getMobileDataEnabled and setMobileDataEnabled by
 * reflection on the ConnectivityManager's runtime class and swallows any failure; the Wi-Fi pair
 * calls WifiManager directly.
 */
package cn.dradaria.zbiglauncher.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public class NetworkUtil {

    private static final String TAG = "NetworkUtil";

    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network and an active but unconnected one both yield false.
        if (activeNetInfo != null) {
            if (activeNetInfo.isConnected()) {
                Log.e(TAG, "Network connected.");
                return true;
            } else {
                Log.e(TAG, "Network disconnected.");
                return false;
            }
        } else {
            Log.e(TAG, "Network disconnected.");
            return false;
        }
    }

    /**
     * Whether gprs state is opened or not.
     * 
     * @param context
     * @return gprs state
     */
    public static boolean getMobileDataEnabled(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean ret = false;
        try {
            // getDeclaredMethod sees only methods declared in this exact runtime class, not
            // inherited ones, so a method defined in a superclass makes the lookup fail.
            Class<?> ownerClass = Class.forName(conMgr.getClass().getName());
            Method method = ownerClass.getDeclaredMethod("getMobileDataEnabled");
            // setAccessible lets the call proceed even when the method is not public.
            method.setAccessible(true);
            ret = (Boolean) method.invoke(conMgr);
        } catch (Exception e) {
            // Any failure leaves ret false, so false means either disabled or unknown.
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * To open or close gprs.
     * 
     * @param context
     * @param enabled
     *            to open or close.
     */
    public static void toggleMobileData(Context context, boolean enabled) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Class<?> ownerClass = Class.forName(conMgr.getClass().getName());
            Method method = ownerClass.getDeclaredMethod("setMobileDataEnabled", boolean.class);
            method.setAccessible(true);
            method.invoke(conMgr, enabled);
        } catch (Exception e) {
            // Failures are only printed; the caller cannot tell whether the state changed.
            e.printStackTrace();
        }
    }

    public static boolean getWifiEnabled(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wm.isWifiEnabled();
    }

    public static void toggleWifi(Context context, boolean enabled) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(enabled);
    }
}
