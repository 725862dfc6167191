/*
 * Reads device identity strings from Android's hidden SystemProperties class through reflection.
 * Each public getter loads that class by name and hands it with one property key to
 * getSystemProperties, which finds the static get(String) method and invokes it. Any reflection
 * failure is printed and ends as a null return rather than an exception, so callers have to handle
 * null.
 */
package cn.dradaria.zbiglauncher.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DeviceInfo {
	public DeviceInfo() {

	}

	public String getName() {
		Class<?> clas = null;
		String value = null;
		try {
			// The class is looked up again on every call; no result is kept between calls.
			clas = createClassObject("android.os.SystemProperties");
			value = getSystemProperties(clas, "ro.product.name");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}

	public String getBuildId() {
		Class<?> clas = null;
		String value = null;
		try {
			clas = createClassObject("android.os.SystemProperties");
			value = getSystemProperties(clas, "ro.build.internal.id");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}

	public String getDevice() {
		Class<?> clas = null;
		String value = null;
		try {
			clas = createClassObject("android.os.SystemProperties");
			value = getSystemProperties(clas, "ro.product.device");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}

	private Class<?> createClassObject(String className)
			throws ClassNotFoundException {
		return Class.forName(className);
	}

	private String getSystemProperties(Class<?> clas, String key) {
		String ret = null;
		Method hideMethod = null;
		try {
			// get is static on SystemProperties, which is why invoke below passes null as the
			// target object.
			hideMethod = clas.getMethod("get", new Class[] { String.class });
			ret = (String) hideMethod.invoke(null, key);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
