package cn.dradaria.zbiglauncher.model;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

import cn.dradaria.zbiglauncher.model.CallLogThreadsInfo.CallLogItemInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Watches the call log. On each change it rebuilds the grouped log on a worker thread, the same
 * way RecordFragment does, and sends it to the handler as the message's obj.
 */
public class RecordObserver extends ContentObserver {

    private Context mContext;

    private Handler mHandler;

    public RecordObserver(Context context, Handler handler) {
        super(handler);
        mContext = context;
        mHandler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        new Thread() {
            @Override
            public void run() {
                mHandler.obtainMessage(0, getPersonRecord()).sendToTarget();
            }
        }.start();
    }

    /**
     * One entry per number, newest call first, keyed by the formatted number without a leading
     * "+86"; a contact whose number equals the key gives the name.
     */
    private CallLogThreadsInfo getPersonRecord() {
        List<String> result = new ArrayList<String>();
        Map<String, CallLogItemInfo> mapping = new HashMap<String, CallLogItemInfo>();
        Cursor cursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[] {
                        CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.TYPE,
                        CallLog.Calls.DATE, CallLog.Calls.CACHED_NAME
                }, null, null, CallLog.Calls.DATE + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String phoneNumber = PhoneNumberUtils.formatNumber(
                        cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER)));
                if (phoneNumber.startsWith("+86")) {
                    phoneNumber = phoneNumber.substring(3);
                }
                if (mapping.get(phoneNumber) == null) {
                    String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                    CallLogItemInfo info = new CallLogItemInfo();
                    info.callDate = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                    info.displayname = (name != null) ? name : phoneNumber;
                    info.type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
                    mapping.put(phoneNumber, info);
                    result.add(phoneNumber);
                }
            }
            cursor.close();
        }

        Cursor contactCursor = mContext.getContentResolver().query(Phone.CONTENT_URI,
                new String[] {
                        Phone.NUMBER, Phone.DISPLAY_NAME
                }, null, null, null);
        if (contactCursor != null) {
            while (contactCursor.moveToNext()) {
                CallLogItemInfo info = mapping.get(contactCursor.getString(0));
                if (info != null) {
                    info.displayname = contactCursor.getString(1);
                }
            }
            contactCursor.close();
        }

        CallLogThreadsInfo infolist = new CallLogThreadsInfo();
        infolist.m_CallLogMapping = mapping;
        infolist.m_SortedNumKeyList = result;
        return infolist;
    }
}
