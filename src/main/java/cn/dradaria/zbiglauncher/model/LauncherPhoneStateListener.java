/*
 * Phone-state listener that handles spoken call announcements when text-to-speech is installed and
 * enabled for calls in shared preferences. While a call rings, it silences the ringer and
 * repeatedly speaks the caller's contact name or number followed by a reminder string. Off-hook or
 * idle stops speech, cancels the timer and restores the saved ring volume and ringer mode. A
 * non-null timer is the shared marker that an announcement is running and audio must be restored.
 */
package cn.dradaria.zbiglauncher.model;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import cn.dradaria.zbiglauncher.R;
import cn.dradaria.zbiglauncher.util.SharedFileUtil;
import cn.dradaria.zbiglauncher.util.TTSPlayerUtil;

import java.util.Timer;
import java.util.TimerTask;

public class LauncherPhoneStateListener extends PhoneStateListener {

    private static final String TAG = LauncherPhoneStateListener.class.getSimpleName();

    private Context mContext;

    private MyTimerTask task;

    private Timer timer;

    /**
     * Recomputed from the two preference values on every state change and read again by the timer
     * task each time it runs.
     */
    private boolean mIsTts = false;

    /**
     * Saved by setVolumeSlient and written back by resetVolume.
     */
    private int mCurrentStreamRing;

    private int mRingerMode;

    /**
     * Runs on the Timer's thread. It speaks content followed by the reminder string, or the
     * reminder alone when there is no content.
     */
    private final class MyTimerTask extends TimerTask {

        String content = null;

        @Override
        public void run() {
            if (mIsTts) {
                String reminder = mContext.getString(R.string.call_is_coming);
                if (content != null) {
                    // Strips every leading plus sign, so "+8610086" is spoken as "8610086"; an
                    // empty string stays empty.
                    while (!content.isEmpty() && content.charAt(0) == '+') {
                        content = content.substring(1);
                    }

                    TTSPlayerUtil.ssTtsPlay(mContext, content + reminder);
                } else {
                    TTSPlayerUtil.ssTtsPlay(mContext, reminder);
                }
            }
        }

        public void setContent(String content) {
            this.content = content;
        }
    }

    public LauncherPhoneStateListener(Context context) {
        this.mContext = context;
    }

    /**
     * A new task is built on every state change, with the contact name preferred over the raw
     * number. Only the first ringing event while no timer exists schedules it. Repeated ringing
     * events do not restart the announcement.
     */
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);

        if ((SharedFileUtil.getIntValue(mContext, "tts_installed", 0) == 1)
                && (SharedFileUtil.getIntValue(mContext, "tts_phone_sms", 0) == 1)) {
            mIsTts = true;
        } else {
            mIsTts = false;
        }
        String name = getPeopleNameFromPerson(incomingNumber, mContext);
        task = new MyTimerTask();
        if (name != null) {
            task.setContent(name);
        } else if (incomingNumber != null) {
            task.setContent(incomingNumber);
        }

        switch (state) {
        // RINGING
            case TelephonyManager.CALL_STATE_RINGING:
                if (mIsTts) {
                    setVolumeSlient();
                    if (timer == null) {
                        timer = new Timer();
                        if (task == null) {
                            task = new MyTimerTask();
                        }
                        // First announcement after 1000 ms, then every 5000 ms until off-hook or
                        // idle.
                        timer.schedule(task, 1000, 5000);
                    }
                }
                break;
            // Off-Hook
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // timer.cancel() discards the scheduled task. The task field at this point holds
                // the one created earlier in this call.
                if (timer != null) {
                    TTSPlayerUtil.ssTtsStop(mContext);
                    timer.cancel();
                    timer = null;
                    task.cancel();
                    task = null;
                    resetVolume();
                }
                break;
            // IDLE
            case TelephonyManager.CALL_STATE_IDLE:
                if (timer != null) {
                    TTSPlayerUtil.ssTtsStop(mContext);
                    timer.cancel();
                    timer = null;
                    task.cancel();
                    task = null;
                    resetVolume();
                }
                break;
        }
    }

    /**
     * Unmutes and restores the saved ring volume, then the saved ringer mode. Calling it without a
     * prior setVolumeSlient writes back zeros.
     */
    private void resetVolume() {
        AudioManager mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.setStreamMute(AudioManager.STREAM_RING, false);
        mAudioManager.setStreamVolume(AudioManager.STREAM_RING, mCurrentStreamRing, 0);
        // Last, as a ring volume above zero may switch a vibrate or silent phone back to normal.
        mAudioManager.setRingerMode(mRingerMode);
    }

    /**
     * Sets silent mode and a ring volume of 0 so the spoken announcement is not drowned out by the
     * ringtone.
     */
    private void setVolumeSlient() {
        AudioManager mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // The saved level and mode are what resetVolume later writes back.
        mCurrentStreamRing = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
        mRingerMode = mAudioManager.getRingerMode();
        mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        mAudioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
    }

    // return person's name from address
    static String getPeopleNameFromPerson(String address, Context context) {
        String name = null;
        if ((address == null) || address.isEmpty()) {
            return name;
        }

        String[] projection = new String[] {
                Phone.DISPLAY_NAME,
                Phone.NUMBER
        };
        Uri uri_Person = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, address);

        Cursor cursor = context.getContentResolver().query(uri_Person, projection, null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index_PeopleName = cursor.getColumnIndex(Phone.DISPLAY_NAME);

                    name = cursor.getString(index_PeopleName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return name;
    }
}
