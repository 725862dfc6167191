/*
 * Plain placement record, where -1 in id, screen or the cells means the value is not yet set.
 */
package cn.dradaria.zbiglauncher.model;

/**
 * One row of the launcher table: where an item sits on the workspace.
 */
public class ItemInfo {

    public long id = -1;

    // 0: application, 2: custom view, 4: app widget
    public int itemType;

    // 1-based page
    public int screen = -1;

    // column 0-1, row 0-2
    public int cellX = -1;
    public int cellY = -1;

    /**
     * A tile covers one cell unless its row says otherwise.
     */
    public int spanX = 1;
    public int spanY = 1;
}
