/*
 * Controls which activity answers the HOME intent through PackageManager preferred-activity
 * records. setDefaultLauncher first clears every package currently recorded as preferred for HOME,
 * then registers the requested component against the full set of installed HOME activities.
 * checkDefaultLauncher reads those same records to test whether a given component is among them.
 * backAndroid and startLauncher only start activities and change no records.
 */
package cn.dradaria.zbiglauncher.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置默认Launcher的工具类。
 * 
 * @see {@link #setDefaultBiglauncher(Context)}
 * @see {@link #clearDefaultLauncher(Context)}
 */
public class LauncherUtil {

    public static final String BIGLAUNCHER_PACKAGE_NAME = "cn.dradaria.zbiglauncher.preset";
    public static final String BIGLAUNCHER_CLASS_NAME = "cn.dradaria.zbiglauncher.ui.ScreenSlideActivity";
    public static final String ANDROID_PACKAGE_NAME = "cn.dradaria.launcher";
    public static final String ANDROID_CLASS_NAME = "com.android.launcher2.Launcher";

    /**
     * 清除系统已设置的默认Launcher。
     * 
     * @param context
     *            需要context来获取PackageManager。
     */
    public static void clearDefaultLauncher(Context context) {
        PackageManager pm = context.getPackageManager();
        // The components come from the same MAIN/HOME/DEFAULT filter that setDefaultLauncher
        // registers, so a default set there is found and removed here.
        List<ComponentName> preferedLauncher = getPreferedLauncher(context);
        /*
         * 检验ComponentName有可能没有设置
         */
        if (preferedLauncher.size() != 0) {
            /*
             * 只需要拿ComponentName拿包名，就可以清除（将会清除该包名下的所有 activity）
             */
            for (ComponentName componentName : preferedLauncher) {
                // Clearing works per package, so any other preferred activities of that package
                // are removed as well; a package listed twice is simply cleared twice.
                pm.clearPackagePreferredActivities(componentName.getPackageName());
            }
            Log.e("setDefaultLauncher", "Default Launcher was cleared!");
        } else {
            Log.e("setDefaultLauncher", "No Default Launcher was set!");
        }
    }

    /**
     * Returns the preferred components whose recorded filters match MAIN with the HOME and DEFAULT
     * categories; an empty list means no default launcher is recorded.
     */
    private static List<ComponentName> getPreferedLauncher(Context context) {
        PackageManager pm = context.getPackageManager();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(Intent.ACTION_MAIN);
        mFilter.addCategory(Intent.CATEGORY_HOME);
        mFilter.addCategory(Intent.CATEGORY_DEFAULT);
        List<IntentFilter> filters = new ArrayList<IntentFilter>();
        filters.add(mFilter);
        List<ComponentName> pacList = new ArrayList<ComponentName>();
        // A null package name asks for preferred activities of every package; matches are written
        // into pacList, not returned.
        pm.getPreferredActivities(filters, pacList, null);
        return pacList;
    }

    /**
     * 设置Biglauncher为默认的Launcher。
     * 
     * @param context
     *            需要context来获取PackageManager。
     */
    public static void setDefaultBiglauncher(Context context) {
        setDefaultLauncher(context, BIGLAUNCHER_PACKAGE_NAME, BIGLAUNCHER_CLASS_NAME);
    }

    /**
     * 设置默认的Launcher。
     * 
     * @param context
     *            需要该参数获取PackageManager。
     * @param pkgName
     *            默认Launcher的包名。
     * @param klssName
     *            默认Laucher的类名。
     */
    public static void setDefaultLauncher(Context context, String pkgName, String klssName) {
        // Bad arguments fail here, before the existing default has been cleared.
        if (context == null || TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(klssName)) {
            throw new IllegalArgumentException("context = " + context + ", pkgName = "
                    + pkgName + ", klssName = " + klssName);
        }
        PackageManager pm = context.getPackageManager();
        // Clearing comes before adding so that an older preferred HOME entry does not remain next
        // to the new one.
        clearDefaultLauncher(context);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MAIN); // 添加Action
        intentFilter.addCategory(Intent.CATEGORY_HOME); // 添加Category
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT); // 添加Category
        ComponentName defaultLauncher = new ComponentName(pkgName, klssName); // 确定HOME的实际响应Activity
        // The set recorded with the preference is every activity that currently resolves HOME;
        // defaultLauncher is the one chosen from it.
        ComponentName[] launcherArray = getLauncherArray(context);
        // MATCH_CATEGORY_EMPTY is the match quality recorded together with the filter.
        pm.addPreferredActivity(intentFilter, IntentFilter.MATCH_CATEGORY_EMPTY, launcherArray,
                defaultLauncher);
    }

    /**
     * Builds one ComponentName per activity resolving HOME, in the order queryIntentActivities
     * returns them; with no launcher found the array is empty.
     */
    private static ComponentName[] getLauncherArray(Context context) {
        List<ResolveInfo> list = null;
        ComponentName[] names;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        list = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.GET_INTENT_FILTERS); // 获取系统中可用的Launcher的主界面activity
        // The array is sized from the list, so the loop fills each slot exactly once.
        names = new ComponentName[list.size()];
        int i = 0;
        for (ResolveInfo rInfo : list) {
            ComponentName comp = new ComponentName(rInfo.activityInfo.packageName,
                    rInfo.activityInfo.name);
            names[i++] = comp;
        }
        return names;
    }

    /**
     * 返回到android默认界面的launcher
     * 
     * @param context
     */
    public static void backAndroid(Context context) {
        // Targets a fixed launcher component named by the two constants, regardless of any
        // preferred default.
        ComponentName comp = new ComponentName(ANDROID_PACKAGE_NAME, ANDROID_CLASS_NAME);
        Intent intent = new Intent();
        intent.setComponent(comp);
        // NEW_TASK lets a non-Activity context, such as an application context, start the
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startLauncher(Context context) {
        Intent intent = new Intent();
        // An implicit HOME intent, so the system opens the preferred launcher, or a chooser if
        // none is set.
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addCategory(Intent.CATEGORY_HOME);
        context.startActivity(intent);
    }

    /**
     * 不调用{@link #setDefaultLauncher(Context, String, String)}，检测指定Launcher是否被设置为默认Launcher。
     * 
     * @param context
     *            需要该参数获取PackageManager。
     * @param pkgName
     *            默认Launcher的包名。
     * @param klssName
     *            默认Laucher的类名。
     * @return true：指定的Launcher是默认的Launcher；否则：false。
     */
    public static boolean checkDefaultLauncher(Context context, String pkgName, String klssName) {
        if (context == null || TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(klssName)) {
            throw new IllegalArgumentException("context = " + context + ", pkgName = "
                    + pkgName + ", klssName = " + klssName);
        }
        List<ComponentName> preferedLauncher = getPreferedLauncher(context);
        /*
         * 检验ComponentName有可能没有设置
         */
        if (preferedLauncher.size() != 0) {
            for (ComponentName componentName : preferedLauncher) {
                // Both package and class must be equal; a component of the same package but
                // another class gives false, and an empty preferred list falls through to false.
                if (componentName.getPackageName().equals(pkgName)
                        && componentName.getClassName().equals(klssName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
