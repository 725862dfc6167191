/*
 * Plain holder for a speech app's display name, package name and version code, kept in public
 * mutable fields.
 */
package cn.dradaria.zbiglauncher.util;

public class TtsInfo {
	
	public String mAppName;
	public String mApkName;
	public int mVerCode;

	public TtsInfo (){}
	
	public TtsInfo (String appName, String apkName, int verCode) {
		this.mAppName = appName;
		this.mApkName = apkName;
		this.mVerCode = verCode;
	}

}
