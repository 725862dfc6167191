/*
 * Launcher item for an app widget; the id stays -1 until a stored value is assigned.
 */
package cn.dradaria.zbiglauncher.model;

public class AppWidgetInfo extends ItemInfo {
    
    public int appWidgetId = -1;
}
