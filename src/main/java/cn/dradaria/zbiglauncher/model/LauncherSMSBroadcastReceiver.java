/*
 * Speaks an alert for each incoming SMS, but only when both the TTS installed flag and the phone
 * and SMS announcement flag are set to 1 in shared preferences.
 */
package cn.dradaria.zbiglauncher.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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
        // A long message arrives in several parts from the same sender, so the first part's
        // address stands for all of them.
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null || messages.length == 0 || messages[0] == null) {
            return;
        }
        String address = messages[0].getOriginatingAddress();
        String name = LauncherPhoneStateListener.getPeopleNameFromPerson(address, context);
        String content = (name != null) ? name : (address != null ? address : "");
        // The name or number is joined to sms_is_coming with no separator; when both are missing,
        // only that string is spoken.
        TTSPlayerUtil.ssTtsPlay(context, content + context.getString(R.string.sms_is_coming));
    }
}
