/*
 * ContentObserver that, on each change notification, counts missed calls still flagged new in the
 * call log and posts that count to the supplied Handler. The message's what field carries the
 * count and its obj carries the package-name string, so the receiver reads the count from what.
 * getMissedCallCount can also be called directly and queries on the caller's thread.
 */
package cn.dradaria.zbiglauncher.model;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;

import cn.dradaria.zbiglauncher.util.Log;

public class CallUnreadNumObserver extends ContentObserver {
    public static String CALL_PACKAGE_NAME = "com.ztemt.call";

    private Context mContext;

    private Handler mHandler;

    public CallUnreadNumObserver(Context context, Handler handler) {
        super(handler);
        mHandler = handler;
        mContext = context;
    }

    @Override
    public void onChange(boolean selfChange) {
        // Runs on the handler's thread, because the handler is passed to the ContentObserver
        // constructor.
        int phoneUnreadNum = getMissedCallCount();
        Log.d("lxf", phoneUnreadNum + "  ------------");
        // A count of zero is posted too, so receivers see the count drop to zero.
        if (phoneUnreadNum >= 0) {
            // For example, three unread missed calls send a message with what=3.
            mHandler.obtainMessage(phoneUnreadNum, CALL_PACKAGE_NAME).sendToTarget();
        }
    }

    /**
     * Reads number, type and new flag for every row and counts rows whose type is MISSED_TYPE and
     * whose NEW value is 1. Other call types and missed calls already read are skipped. A null
     * cursor gives 0. An exception while iterating keeps the count reached so far, for example 2
     * if it fails after two matches. The finally block closes the cursor on every path, including
     * the early return.
     */
    public int getMissedCallCount() {
        int missedCallCount = 0;
        Cursor cursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[] {
                        CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.NEW
                }, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
        try {
            if (cursor == null) {
                return 0;
            }
            while (cursor.moveToNext()) {
                int callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
                switch (callType) {
                    case CallLog.Calls.MISSED_TYPE:
                        int unread = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.NEW));
                        if (unread == 1) {
                            missedCallCount++;
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return missedCallCount;
    }
}
