package cn.dradaria.zbiglauncher.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The numbers behind a conversation's recipient ids, read from the canonical addresses. init
 * loads them; an id not yet known reloads them once.
 */
public class RecipientIdCache {
    private static final Uri CANONICAL_ADDRESS_URI = Uri
            .parse("content://mms-sms/canonical-addresses");
    private static final String[] CANONICAL_ADDRESS_PROJECTION = { "_id", "address" };

    private static Context sContext;
    private static final Map<Long, String> sCache = new HashMap<Long, String>();

    public static class Entry {
        public long id;
        public String number;

        public Entry(long id, String number) {
            this.id = id;
            this.number = number;
        }
    }

    public static synchronized void init(Context context) {
        // Only the application context is kept, so the static field never holds an activity.
        sContext = context.getApplicationContext();
        fill();
    }

    /** The entries for the space separated ids, in their order; unknown ids are left out. */
    public static synchronized List<Entry> getAddresses(String spaceSeparatedIds) {
        List<Entry> entries = new ArrayList<Entry>();
        // Runs of spaces split the ids, so " 3  7 " gives 3 and 7. An empty or non-numeric string
        // makes parseLong throw.
        for (String token : spaceSeparatedIds.trim().split(" +")) {
            long id = Long.parseLong(token);
            if (!sCache.containsKey(id)) {
                fill();
            }
            String number = sCache.get(id);
            if (number != null) {
                entries.add(new Entry(id, number));
            }
        }
        return entries;
    }

    private static void fill() {
        Cursor cursor = sContext.getContentResolver().query(CANONICAL_ADDRESS_URI,
                CANONICAL_ADDRESS_PROJECTION, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            // Cleared only after a non-null cursor comes back, so a failed query keeps the old
            // map. On success, ids no longer in the table drop out.
            sCache.clear();
            while (cursor.moveToNext()) {
                sCache.put(cursor.getLong(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
    }
}
