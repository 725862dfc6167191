/*
 * Data for one application item: its label, launch intent and icon string.
 */
package cn.dradaria.zbiglauncher.model;

import android.content.Intent;

/**
 * 本类代表一个item上的具体数据，包括关于应用的所有信息
 * 
 */
public class ApplicationInfo extends ItemInfo {

    // label
    public String title;

    public Intent intent;

    // icon
    public String drawable;

}
