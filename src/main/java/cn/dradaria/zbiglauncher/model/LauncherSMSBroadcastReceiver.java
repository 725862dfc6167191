package cn.dradaria.zbiglauncher.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import cn.dradaria.zbiglauncher.R;
import cn.dradaria.zbiglauncher.util.SharedFileUtil;
import cn.dradaria.zbiglauncher.util.TTSPlayerUtil;

/**
 * Announces an incoming SMS: the sender's contact name, or number, then sms_is_coming.
 */
public class LauncherSMSBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((SharedFileUtil.getIntValue(context, "tts_installed", 0) != 1)
                || (SharedFileUtil.getIntValue(context, "tts_phone_sms", 0) != 1)) {
            return;
        }
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null || messages.length == 0 || messages[0] == null) {
            return;
        }
        String address = messages[0].getOriginatingAddress();
        String name = getPeopleNameFromPerson(address, context);
        String content = (name != null) ? name : (address != null ? address : "");
        TTSPlayerUtil.ssTtsPlay(context, content + context.getString(R.string.sms_is_coming));
    }

    // return person's name from address
    private String getPeopleNameFromPerson(String address, Context context) {
        if ((address == null) || address.isEmpty()) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(address));
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] { Phone.DISPLAY_NAME }, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
