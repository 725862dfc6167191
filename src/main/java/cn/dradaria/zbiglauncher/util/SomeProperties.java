/*
 * Static getters for product name and device, read through ClassUtil from SystemProperties, with
 * each last result kept in a static field.
 */
package cn.dradaria.zbiglauncher.util;

public class SomeProperties {

	private static String name = "";
	private static String device = "";

	/**
	 * Overwritten on each call and shared by both getters.
	 */
	private static Class clas = null;

	public static String getName() {
		try {
			clas = ClassUtil.createClassObject("android.os.SystemProperties");
			// If class loading fails, name keeps its previous value and that is what gets
			// returned.
			name = ClassUtil.getSystemProperties(clas, "ro.product.name");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return name;
	}

	public static String getDevice() {
		try {
			clas = ClassUtil.createClassObject("android.os.SystemProperties");
			device = ClassUtil.getSystemProperties(clas, "ro.product.device");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return device;
	}
}
