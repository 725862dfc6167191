/*
 * Content provider contract for the app_info table: its URI and the column names used in queries.
 */
package cn.dradaria.zbiglauncher.model;

import android.net.Uri;

public class Application {
    public static final String AUTHORITY = "com.nubia.zbiglauncher";

    public static final class App {
        /**
         * Built from AUTHORITY, so it resolves to the same provider as the contact table.
         */
        public static final Uri APPLICATION_APP_URI = Uri.parse("content://"
                + AUTHORITY + "/app_info");
        public static final String _ID = "_id";
        public static final String NAME = "name";
        public static final String PKNAME = "pkname";
        public static final String CLSNAME = "clsname";
        public static final String VIEWID = "viewid";
        public static final String ICON = "icon";
    }
}
