/*
 * Reads the screen size from display metrics, and reaches a class's static get and set methods by
 * reflection, for a class loaded by name through createClassObject. Reflection failures are
 * printed and swallowed, so callers get null from getSystemProperties, or setSystemProperties has
 * no effect.
 */
package cn.dradaria.zbiglauncher.util;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ClassUtil {
    public static final boolean Debug = false;
    public static final String ServerPlace = "http://update.example/";
    /**
     * Both sizes are pixel values from the current display metrics, which follow the current
     * orientation.
     */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
    /**
     * Throws ClassNotFoundException when the name cannot be loaded; like Class.forName, it also
     * initializes the class.
     */
    public static Class createClassObject(String className ) throws ClassNotFoundException {
        return Class.forName(className);
    }
    /**
     * clas must declare a public set(String, String), and because invoke gets null as the
     * receiver, that method must be static.
     */
    public static void setSystemProperties(Class clas,String key,String val) {
        try {
            Method hideMethod = clas.getMethod("set",String.class,String.class);
            hideMethod.invoke(null, (new String(key)),(new String(val)));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }catch (NoSuchMethodException e) {
            e.printStackTrace();
        }catch (IllegalAccessException e) {
            e.printStackTrace();
        }catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns null when the method is missing, when the call fails, or when the property itself
     * yields null; the result must be a String, or the cast throws ClassCastException.
     */
    public static String getSystemProperties(Class clas, String key) {
        String value = null;
        try {
            Method hideMethod = clas.getMethod("get",String.class);
            value = (String) hideMethod.invoke(null, key);
        }catch (IllegalArgumentException e) {
            e.printStackTrace();
        }catch (NoSuchMethodException e) {
            e.printStackTrace();
        }catch (IllegalAccessException e) {
            e.printStackTrace();
        }catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return value;
    }
    
    public static void printMethod(Class clas) {
        Method hideMethod[] = clas.getMethods();
        for(int i = 0;i<hideMethod.length;i++) {
        }
        Field allFields[] = clas.getFields();
        for(int i = 0;i<allFields.length;i++) {
        }
    }
}
