/*
 * Content provider over launcher.db with two tables: favorites, which holds the workspace tiles,
 * and contact_info. Every call resolves its table from the URI's first path segment through
 * getTable and runs the matching SQLiteDatabase call. For writes it then notifies observers of
 * that URI, which re-queries the cursors that query returned. DatabaseHelper creates both tables
 * once, on first open, and seeds favorites from res/xml/default_workspace.xml; later opens leave
 * the data as it is.
 */
package cn.dradaria.zbiglauncher.model;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;

import cn.dradaria.zbiglauncher.R;
import cn.dradaria.zbiglauncher.util.Log;

/**
 * Serves the launcher table (LauncherSettings.CONTENT_URI) and the favourite contacts
 * (Contacts.Contact.CCONTACT_CONTENT_URI) from one database. The launcher table is filled from
 * res/xml/default_workspace.xml when the database is first created.
 */
public class LauncherProvider extends ContentProvider {
    private static final String TAG = "LauncherProvider";
    private static final String DATABASE_NAME = "launcher.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_CONTACTS = "contact_info";

    /**
     * Created in onCreate. The database itself opens on the first getReadableDatabase or
     * getWritableDatabase call, which also runs DatabaseHelper.onCreate when launcher.db does not
     * exist yet.
     */
    private DatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    /** The table is the URI's first path segment; only the two tables above are served. */
    private static String getTable(Uri uri) {
        String table = uri.getPathSegments().get(0);
        if (!LauncherSettings.TABLE_FAVORITES.equals(table) && !TABLE_CONTACTS.equals(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    @Override
    public String getType(Uri uri) {
        // For example "vnd.android.cursor.dir/favorites". An unknown table throws rather than
        // returning null.
        return "vnd.android.cursor.dir/" + getTable(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = db.query(getTable(uri), projection, selection, selectionArgs, null, null,
                sortOrder);
        // Ties the cursor to the request URI, so the notifyChange calls in insert, delete and
        // update on that URI reach it.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId = mOpenHelper.getWritableDatabase().insert(getTable(uri), null, values);
        // SQLiteDatabase.insert returns -1 on failure; in that case null is returned and no
        // observer is notified.
        if (rowId < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // For example, row id 7 inserted through .../favorites gives .../favorites/7.
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().delete(getTable(uri), selection,
                selectionArgs);
        // Observers are notified even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().update(getTable(uri), values, selection,
                selectionArgs);
        // As in delete, observers are notified even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        private final Context mContext;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Most column names match the ItemInfo and CustomViewInfo fields. appWidgetId falls
            // back to -1 when an insert gives none.
            db.execSQL("CREATE TABLE " + LauncherSettings.TABLE_FAVORITES + " ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "intent TEXT,"
                    + "title TEXT,"
                    + "itemType INTEGER,"
                    + "screen INTEGER,"
                    + "cellX INTEGER,"
                    + "cellY INTEGER,"
                    + "spanX INTEGER,"
                    + "spanY INTEGER,"
                    + "iconResource TEXT,"
                    + "icon BLOB,"
                    + "layoutResource TEXT,"
                    + "appWidgetId INTEGER NOT NULL DEFAULT -1"
                    + ");");
            db.execSQL("CREATE TABLE " + TABLE_CONTACTS + " ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "viewId INTEGER,"
                    + "name TEXT,"
                    + "flagId INTEGER,"
                    + "phoneNumber TEXT,"
                    + "headId BLOB"
                    + ");");
            // SQLiteOpenHelper wraps onCreate in a transaction, so seeding happens together with
            // table creation, once per fresh database.
            loadFavorites(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /** One row per favorite element of default_workspace.xml. */
        private void loadFavorites(SQLiteDatabase db) {
            XmlResourceParser parser = mContext.getResources().getXml(R.xml.default_workspace);
            // The AttributeSet reads the parser's current tag, so one set made before the loop
            // serves every favorite element.
            AttributeSet attrs = Xml.asAttributeSet(parser);
            try {
                int type;
                while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                    // Only start tags named favorite make rows; all other tags and events are
                    // skipped.
                    if (type != XmlPullParser.START_TAG || !"favorite".equals(parser.getName())) {
                        continue;
                    }
                    TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.Favorite);
                    ContentValues values = new ContentValues();
                    // Every seeded row is type 2, which ItemInfo calls a custom view.
                    values.put("itemType", 2);
                    // Missing attributes default to page 1, cell (0, 0) and a 1 by 1 span.
                    values.put("screen", a.getInt(R.styleable.Favorite_screen, 1));
                    values.put("cellX", a.getInt(R.styleable.Favorite_x, 0));
                    values.put("cellY", a.getInt(R.styleable.Favorite_y, 0));
                    values.put("spanX", a.getInt(R.styleable.Favorite_spanX, 1));
                    values.put("spanY", a.getInt(R.styleable.Favorite_spanY, 1));
                    values.put("layoutResource", a.getString(R.styleable.Favorite_layout));
                    values.put("title", a.getString(R.styleable.Favorite_title));
                    String packageName = a.getString(R.styleable.Favorite_packageName);
                    String className = a.getString(R.styleable.Favorite_className);
                    String uri = a.getString(R.styleable.Favorite_uri);
                    Intent intent = null;
                    // An explicit component needs both names. Otherwise the uri attribute is
                    // parsed, and with neither present the row stores no intent.
                    if (packageName != null && className != null) {
                        intent = new Intent();
                        intent.setClassName(packageName, className);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    } else if (uri != null) {
                        intent = Intent.parseUri(uri, 0);
                    }
                    if (intent != null) {
                        // Stored as the intent's URI string in the intent TEXT column.
                        values.put("intent", intent.toUri(0));
                    }
                    int icon = a.getResourceId(R.styleable.Favorite_icon, 0);
                    if (icon != 0) {
                        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), icon);
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value of 100 has no effect; the bytes go
                        // into the icon BLOB.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                        values.put("icon", os.toByteArray());
                    }
                    // Released before the insert, because obtainStyledAttributes is called again
                    // for each element.
                    a.recycle();
                    db.insert(LauncherSettings.TABLE_FAVORITES, null, values);
                }
            } catch (Exception e) {
                // Any failure, including a malformed uri from parseUri, stops the loop. Rows
                // inserted before it stay, and catching here lets onCreate finish normally.
                Log.e(TAG, "Got exception parsing favorites: " + e);
            } finally {
                parser.close();
            }
        }
    }
}
