/*
 * An in-memory contacts provider, registered under ContactsContract.AUTHORITY for Robolectric
 * tests. onCreate builds a raw_contacts table, a data table with one row per MIME type, and a
 * phones view that joins each phone row to the name and photo rows of the same contact. add seeds
 * a contact into those tables. query serves photo bytes for contacts/<id> URIs, the phones view
 * for multi-segment paths and the data table otherwise. insert, update and delete write straight
 * to the tables. install must run before the code under test queries the authority.
 */
package cn.dradaria.zbiglauncher;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.List;

/** The host's contacts for the tests: one raw contact per contact, its name, phone, photo rows. */
public class TestContactsProvider extends ContentProvider {
    /**
     * These values fill the mimetype column and pick out the name, phone and photo rows inside the
     * phones view.
     */
    static final String NAME = "vnd.android.cursor.item/name";
    static final String PHONE = "vnd.android.cursor.item/phone_v2";
    static final String PHOTO = "vnd.android.cursor.item/photo";
    /**
     * Created in onCreate and held only in memory, so every provider instance starts empty.
     */
    SQLiteDatabase db;

    static TestContactsProvider install() {
        // Robolectric creates the provider, calls onCreate and registers it, so resolver calls to
        // the contacts authority reach this instance.
        return Robolectric.setupContentProvider(TestContactsProvider.class,
                ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path opens an in-memory database.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT, data2 INTEGER, data15 BLOB, sort_key TEXT)");
        // Each raw contact counts as its own contact, so contact_id repeats raw_contact_id.
        // sort_key falls back to the name, and photo_id becomes 0 when there is no photo row.
        db.execSQL("CREATE VIEW phones AS SELECT p._id, p.raw_contact_id,"
                + " p.raw_contact_id AS contact_id, p.data1, n.data1 AS display_name,"
                + " IFNULL(n.sort_key, n.data1) AS sort_key, IFNULL(ph._id, 0) AS photo_id"
                + " FROM data p LEFT JOIN data n ON n.raw_contact_id = p.raw_contact_id"
                + " AND n.mimetype = '" + NAME + "' LEFT JOIN data ph"
                + " ON ph.raw_contact_id = p.raw_contact_id AND ph.mimetype = '" + PHOTO + "'"
                + " WHERE p.mimetype = '" + PHONE + "'");
        return true;
    }

    /** sortKey as the real provider gives it, e.g. "ZHANG 张三". */
    long add(String name, String sortKey, String number, byte[] photo) {
        // The null-column hack lets an empty ContentValues still insert a row (account_name NULL)
        // and return its new _id.
        long raw = db.insert("raw_contacts", "account_name", new ContentValues());
        ContentValues values = row(raw, NAME, name);
        // sort_key goes only on the name row, because that is where the phones view reads it.
        values.put("sort_key", sortKey);
        db.insert("data", null, values);
        db.insert("data", null, row(raw, PHONE, number));
        // Without a photo no photo row is written, so the contact's photo_id in the view is 0.
        if (photo != null) {
            values = row(raw, PHOTO, null);
            values.put("data15", photo);
            db.insert("data", null, values);
        }
        return raw;
    }

    private static ContentValues row(long raw, String mimetype, String data1) {
        ContentValues values = new ContentValues();
        values.put("raw_contact_id", raw);
        values.put("mimetype", mimetype);
        values.put("data1", data1);
        return values;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String sortOrder) {
        List<String> path = uri.getPathSegments();
        // A path such as contacts/<id>/… returns the data15 blob of that raw contact's photo row.
        // The id is taken from the second segment, and projection, selection and sort order are
        // ignored.
        if ("contacts".equals(path.get(0))) {
            return db.rawQuery("SELECT data15 FROM data WHERE raw_contact_id = ? AND mimetype = ?",
                    new String[] { path.get(1), PHOTO });
        }
        // A path with more than one segment reads the phones view, and a single segment reads the
        // raw data table.
        String table = path.size() > 1 ? "phones" : "data";
        return db.query(table, projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The first path segment names the table, and only raw_contacts needs the null-column hack
        // so that empty values can insert.
        String table = uri.getPathSegments().get(0);
        return ContentUris.withAppendedId(uri, db.insert(table,
                "raw_contacts".equals(table) ? "account_name" : null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // The URI is ignored, so every update goes to the data table.
        return db.update("data", values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // The id comes from the second path segment. The raw contact and its data rows are
        // removed, and only the count of data rows is returned.
        String id = uri.getPathSegments().get(1);
        db.delete("raw_contacts", "_id = ?", new String[] { id });
        return db.delete("data", "raw_contact_id = ?", new String[] { id });
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
