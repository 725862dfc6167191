package cn.dradaria.zbiglauncher;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
