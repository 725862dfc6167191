package cn.dradaria.zbiglauncher.ui;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

/** The host's sms, mms-sms and contacts providers in memory, as far as the app asks them. */
public class SmsTestProvider extends ContentProvider {
    static final Uri SMS = Uri.parse("content://sms");
    private SQLiteDatabase db;

    public static SmsTestProvider install() {
        // setupContentProvider creates the provider, runs onCreate and binds it to the sms
        // authority. The same instance is then bound to the other two, so a phones row added
        // through put() is read back through com.android.contacts.
        SmsTestProvider p = Robolectric.setupContentProvider(SmsTestProvider.class, "sms");
        ShadowContentResolver.registerProviderInternal("mms-sms", p);
        ShadowContentResolver.registerProviderInternal("com.android.contacts", p);
        return p;
    }

    @Override
    public boolean onCreate() {
        // create(null) opens a database held only in memory, so each installed provider starts
        // with empty tables.
        db = SQLiteDatabase.create(null);
        db.execSQL("create table sms(_id integer primary key, thread_id integer, address, person, body,"
                + " date integer, type integer, read integer)");
        db.execSQL("create table canonical_addresses(_id integer primary key, address)");
        db.execSQL("create table threads(_id integer primary key, recipient_ids)");
        db.execSQL("create table phones(data1, display_name)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
        String path = uri.getPath();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(uri.getAuthority().equals("sms") ? "sms" : path.contains("phones") ? "phones"
                : path.contains("canonical") ? "canonical_addresses" : "threads");
        // One row per thread. The subquery gives each thread its newest date and message count,
        // and the join keeps the message carrying that date. Example: thread 1 with messages dated
        // 100 and 200 yields the date-200 row with msg_count 2.
        if (uri.toString().equals("content://sms/conversations")) {
            qb.setTables("sms, (select thread_id as tid, max(date) as last, count(*) as msg_count"
                    + " from sms group by thread_id) as groups");
            // SQLiteQueryBuilder ANDs this clause with the caller's where, so callers can still
            // narrow the conversation list.
            qb.appendWhere("sms.thread_id = tid and sms.date = last");
        } else if (path.contains("/filter/")) {
            // Exact text match on the last segment, quoted as an SQL literal:
            // .../phones/filter/10086 becomes data1 = '10086'. A number stored with spaces or a
            // prefix does not match.
            qb.appendWhere("data1 = " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
        }
        // A null projection returns every column of the chosen tables, which for conversations
        // includes tid, last and msg_count.
        Cursor cursor = qb.query(db, projection, where, args, null, null, order);
        cursor.setNotificationUri(getContext().getContentResolver(), SMS);
        return cursor;
    }

    /** A new message joins the thread of its address, as on a phone. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!values.containsKey("type")) {
            values.put("type", uri.getPath().equals("/sent") ? 2 : 1);
        }
        // The first message from an address adds canonical row 1 and thread 1 with recipient_ids
        // "1". A later message from the same address finds both rows again and joins thread 1, and
        // a new address gets canonical 2 and thread 2.
        long recipient = id("canonical_addresses", "address", values.getAsString("address"));
        values.put("thread_id", id("threads", "recipient_ids", String.valueOf(recipient)));
        return ContentUris.withAppendedId(SMS, changed(db.insert("sms", null, values)));
    }

    /**
     * Looks up the row whose column equals value as text, and inserts one with put() when none
     * exists; either way it returns that row's _id.
     */
    private long id(String table, String column, String value) {
        try (Cursor c = db.query(table, new String[] { "_id" }, column + " = ?",
                new String[] { value }, null, null, null)) {
            return c.moveToFirst() ? c.getLong(0) : put(table, column, value);
        }
    }

    /**
     * Passes the result through unchanged after notifying, so observers are told even when an
     * update or delete matched no rows.
     */
    private long changed(long result) {
        getContext().getContentResolver().notifyChange(SMS, null);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) {
        // The URI is ignored: every update goes to the sms table, limited only by where and args.
        return (int) changed(db.update("sms", values, where, args));
    }

    /** content://sms/ID deletes a message, content://sms/conversations/ID a thread. */
    @Override
    public int delete(Uri uri, String where, String[] args) {
        String column = uri.getPathSegments().size() > 1 ? "thread_id" : "_id";
        return (int) changed(db.delete("sms", column + " = ?",
                new String[] { uri.getLastPathSegment() }));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Goes through insert(), so the message gets a thread and observers are notified, just like an
     * app write. Passing an explicit type avoids the default chosen from the path.
     */
    public void sms(String address, String body, long date, int type, int read) {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("read", read);
        values.put("type", type);
        values.put("address", address);
        values.put("body", body);
        insert(SMS, values);
    }

    /** Adds a row: column, value, column, value... */
    public long put(String table, String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        return db.insert(table, null, values);
    }

    /**
     * A null where counts all messages. Otherwise each ? in where is bound to the next arg.
     */
    public int count(String where, String... args) {
        return (int) DatabaseUtils.queryNumEntries(db, "sms", where, args);
    }
}
