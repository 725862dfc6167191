/*
 * A plain holder for the application name, package file name, version name and numeric version
 * code that CheckVersion parses from the server's version record.
 */
package cn.dradaria.zbiglauncher.util;

public class ApkInfo {
    public String mAppName;
    public String mApkName;
    public String mVerName;
    public int mVerCode;
    
    public ApkInfo() {
        
    }
    
    public ApkInfo(String appName, String apkName, String verName, int verCode) {
        this.mAppName = appName;
        this.mApkName = apkName;
        this.mVerName = verName;
        this.mVerCode = verCode;
    }
}
