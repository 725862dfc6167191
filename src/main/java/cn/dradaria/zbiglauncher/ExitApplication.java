package cn.dradaria.zbiglauncher;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Keeps every added Activity until it is destroyed or exit() runs; the list is static, so it lives
 * for the whole process.
 */
public class ExitApplication {
    private static List<Activity> activities = new ArrayList<Activity>();  
	
	/** 添加到Activity容器中 */
	public static void add(Activity activity) {
		activities.add(activity);
	}

	/** 从Activity容器中移除，在其onDestroy中调用 */
	public static void remove(Activity activity) {
		activities.remove(activity);
	}

	/** 遍历所有Activity,关闭然后退出 */
	public static void exit() {
		ListIterator<Activity> iterator = activities.listIterator();
		try {
			while (iterator.hasNext()) {
				Activity activity = iterator.next();
				// Removing before finishing leaves the list empty once the loop ends.
				iterator.remove();
				if (!activity.isFinishing()) {
					activity.finish();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
