/*
 * Names the favorites table and builds its content URI on Contacts.AUTHORITY, the authority
 * LauncherProvider serves it under.
 */
package cn.dradaria.zbiglauncher.model;

import android.net.Uri;

/**
 * The launcher table that holds every tile of the workspace.
 */
public class LauncherSettings {

    public static final String TABLE_FAVORITES = "favorites";

    public static final Uri CONTENT_URI = Uri.parse("content://" + Contacts.AUTHORITY
            + "/" + TABLE_FAVORITES);
}
