/*
 * Carries what a tile inflated from a named layout needs beyond its ItemInfo placement: the layout
 * name, a title, an icon bitmap and an intent.
 */
package cn.dradaria.zbiglauncher.model;

import android.content.Intent;
import android.graphics.Bitmap;

/**
 * An item shown by the tile layout named in its row.
 */
public class CustomViewInfo extends ItemInfo {

    public String layout;

    public String title;

    private Bitmap icon;

    private Intent intent;

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }
}
