/*
 * Reports newly arrived SMS from one number. The constructor records the highest sms id so far.
 * Each onChange queries received rows above that id, turns them into ChatMsgEntity bubbles and
 * raises the mark.
 */
package cn.dradaria.zbiglauncher.model;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.format.DateFormat;

import cn.dradaria.zbiglauncher.R;
import cn.dradaria.zbiglauncher.ui.ChatMsgEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches content://sms for messages received from one number after it was made, and hands each
 * batch, oldest first, to the handler as a List of ChatMsgEntity with what 0.
 */
public class SMSObserver extends ContentObserver {
    private static final Uri SMS_URI = Uri.parse("content://sms");
    private static final String[] PROJECTION = { "_id", "body", "date" };

    private final String mNumber;
    private final Handler mHandler;
    private final Context mContext;
    /**
     * Highest sms _id already reported or present at construction; only rows above it count as
     * new.
     */
    private long mLastId;

    public SMSObserver(String number, Handler handler, Context context) {
        super(handler);
        mNumber = number;
        mHandler = handler;
        mContext = context;
        Cursor cursor = context.getContentResolver().query(SMS_URI, new String[] { "max(_id)" },
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Without a cursor mLastId stays 0, so every received message from the number
                // counts as new.
                mLastId = cursor.getLong(0);
            }
            cursor.close();
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        Cursor cursor = mContext.getContentResolver().query(SMS_URI, PROJECTION,
                "address = ? and type = 1 and _id > ?",
                new String[] { mNumber, String.valueOf(mLastId) }, "date asc");
        if (cursor == null) {
            return;
        }
        List<ChatMsgEntity> received = new ArrayList<ChatMsgEntity>();
        String datePattern = mContext.getString(R.string.two_days_ago_format);
        try {
            while (cursor.moveToNext()) {
                long date = cursor.getLong(2);
                ChatMsgEntity entity = new ChatMsgEntity();
                entity.set_id(cursor.getString(0));
                entity.setPhoneNumber(mNumber);
                entity.setMessage(cursor.getString(1));
                entity.setDate(DateFormat.format(datePattern, date)
                        + DateFormat.getTimeFormat(mContext).format(date));
                entity.setMsgType(true);
                entity.setType("1");
                received.add(entity);
                // Taking the max keeps the mark correct whatever order the date sort returns the
                // ids in.
                mLastId = Math.max(mLastId, cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        // A change that brought nothing new from this number, such as a sent message, posts no
        // message.
        if (!received.isEmpty()) {
            mHandler.obtainMessage(0, received).sendToTarget();
        }
    }
}
