/*
 * Finds installed apps by substring match through PackageManager. queryPackage vibrates the device
 * for 100 ms on every call, then scans launcher activities for a matching class name; queryTtsApp
 * scans the package names of all installed applications.
 */
package cn.dradaria.zbiglauncher.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Vibrator;

import java.util.List;

public class PackageQueryUtil {

    private final static int VIBRATE_TIME = 100;

    public static ComponentName queryPackage(Context context, String keyword) {
        // The vibration runs before the search, so it fires whether or not a match is found.
        vibrateDevice(context);
        // Only activities declaring the MAIN action with the LAUNCHER category are candidates.
        Intent mainIntent = new Intent();
        mainIntent.setAction(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pm = context.getPackageManager();
        // 获取包类名
        List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, 0);
        for (ResolveInfo app : list) {
            // The activity class name is lowercased but the keyword is not, so only a lowercase
            // search text can match. The first match in query order wins; null if none matches.
            String lowerName = app.activityInfo.name.toLowerCase();
            if (lowerName.contains(keyword)) {
                return new ComponentName(app.activityInfo.packageName, app.activityInfo.name);
            }
        }
        return null;
    }

    /**
     * 查询所有已安装的应用程序，判断是否有TtsService应用
     * 
     * @param context
     * @param packageName
     * @return
     */
    public static boolean queryTtsApp(Context context, String packageName) {
        List<ApplicationInfo> list = context.getPackageManager()
                .getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo app : list) {
            String appPackageName = app.packageName;
            // contains is a substring test, so "a.b" matches a package "x.a.b.c"; the first match
            // in list order returns true.
            if (appPackageName.contains(packageName)) {
                return true;
            }
        }
        return false;
    }

    public static void vibrateDevice(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for VIBRATE_TIME milliseconds.
        vibrator.vibrate(VIBRATE_TIME);
    }
}
