/*
 * Checks that an incoming SMS is spoken with the sender's contact name. The test seeds a phones
 * row, clears TtsService's static instance, starts the home screen and sets the two TTS flags
 * through SharedFileUtil. It then broadcasts SMS_RECEIVED carrying one PDU and idles the main
 * looper so the receiver runs. The last text passed to Robolectric's shadow TextToSpeech must be
 * the contact's name followed by R.string.sms_is_coming.
 */
package cn.dradaria.zbiglauncher.model;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import cn.dradaria.zbiglauncher.R;
import cn.dradaria.zbiglauncher.StartHome;
import cn.dradaria.zbiglauncher.ui.SmsTestProvider;
import cn.dradaria.zbiglauncher.util.SharedFileUtil;
import cn.dradaria.zbiglauncher.util.TtsService;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherSMSBroadcastReceiverTest {

    @Test
    public void anIncomingSmsIsAnnouncedWithTheSendersName() throws Exception {
        SmsTestProvider.install().put("phones", "data1", "13800000001", "display_name", "Alice");
        // The speech service is one per process: start a fresh one for this test.
        ReflectionHelpers.setStaticField(TtsService.class, "mInstance", null);
        Activity home = StartHome.startHome();
        SharedFileUtil.putIntValue(home, "tts_installed", 1);
        SharedFileUtil.putIntValue(home, "tts_phone_sms", 1);
        // An SMS-DELIVER PDU from 13800000001 saying "hi".
        String hex = "00040B813108000000F100006221512100000002E834";
        // Each pair of hex digits becomes one byte, so the array is half the string's length.
        byte[] pdu = new byte[hex.length() / 2];
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // The "format" extra tells the platform's PDU parser to read 3GPP encoding.
        home.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] { pdu }).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alice" + home.getString(R.string.sms_is_coming),
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }
}
