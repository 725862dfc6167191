/*
 * Content provider contract for the contact_info table, with its URI and column names. Unlike the
 * app_info columns, several of these names are camel case, such as viewId and phoneNumber. Queries
 * must use them exactly as written.
 */
package cn.dradaria.zbiglauncher.model;

import android.net.Uri;

/**
 * 通讯录，存储联系人
 * 
 */
public class Contacts {

    /**
     * Same authority as Application.AUTHORITY, so both tables share one content provider.
     */
    public static final String AUTHORITY = "com.nubia.zbiglauncher";

    public static final class Contact {
        public static final Uri CCONTACT_CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/contact_info");

        public static final String _ID = "_id";

        public static final String VIEWID = "viewId";

        public static final String NAME = "name";

        public static final String FLAGID = "flagId";

        public static final String PHONENUMBER = "phoneNumber";

        public static final String HEADID = "headId";
    }
}
