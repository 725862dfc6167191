/*
 * Runs an emergency screen that plays a looping warning sound and counts down ten seconds, then
 * acts on the numbers saved in the SosSettinginfo preferences. When the countdown ends and a call
 * number is set, a worker thread broadcasts sos_call, and the registered receiver places the call
 * and finishes. Five seconds after that broadcast, the handler sends the SMS if an SMS number is
 * set. With only an SMS number, the message is sent at once. Before the timer fires, the user can
 * press call, SMS, mute or cancel. onDestroy stops the timer, releases the player and unregisters
 * the receiver.
 */
package cn.dradaria.zbiglauncher.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.zbiglauncher.R;

@SuppressLint("HandlerLeak")
public class SosActivity extends Activity {
	private static final String SHARED_FILE = "shared_file";
	public static final String SOSSETTING_INFO = "SosSettinginfo";
	public static final String DES_OPEN = "des_open";
	public static final String ADDRESS = "addstr";
	public static final String ON = "on";
	public static final String OFF = "off";
	public static final String SMS_NUMBER = "sms_number";
	public static final String CALL_NUMBER = "call_number";
	public static final String SMS_TEXT = "sms_text";
	private TimeCount time;
	private TextView countdownText;
	/**
	 * Both are read once in onCreate; an empty or null value means that action is skipped by the
	 * buttons and by onFinish.
	 */
	private String sms_nub, call_nub;
	private LinearLayout ivsosphone;
	private LinearLayout ivsossms;
	private LinearLayout soscancel;
	private Context mContext;
	private MediaPlayer mp;
	private SOSOnClickListener mClickListener;
	private TextView mSosVoiceText;
	private LinearLayout mSosVoiceButton;
	private static final int SOS_SOUND_OPEN = 0;
	private static final int SOS_SOUND_CLOSE = 1;
	/**
	 * Static, so it outlives a single activity instance; onCreate resets it to open because
	 * playback always starts there.
	 */
	private static int soundState = SOS_SOUND_CLOSE;
	private static final int COMPLETED = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sos_cilck_activity);

		mSosVoiceButton = (LinearLayout) findViewById(R.id.voicecheckout);
		mSosVoiceText = (TextView) findViewById(R.id.voicetv);
		countdownText = (TextView) findViewById(R.id.tv);
		soscancel = (LinearLayout) findViewById(R.id.soscancel);
		ivsosphone = (LinearLayout) findViewById(R.id.sos_phone);
		ivsossms = (LinearLayout) findViewById(R.id.sos_sms);
		// Ten seconds in total with one-second ticks; onTick shows the remaining whole seconds,
		// truncated by integer division, for example 7400 ms shows 7.
		time = new TimeCount(10 * 1000, 1000);
		time.start();
		// Looping means the sound keeps playing until it is paused by the mute button or released
		// by a button or onDestroy.
		mp = MediaPlayer.create(SosActivity.this, R.raw.warning);
		mp.setLooping(true);
		mp.start();
		soundState = SOS_SOUND_OPEN;
		sms_nub = readFromSharedPreference("sms_number");
		call_nub = readFromSharedPreference("call_number");

		mClickListener = new SOSOnClickListener();
		ivsosphone.setOnClickListener(mClickListener);
		ivsossms.setOnClickListener(mClickListener);
		mSosVoiceButton.setOnClickListener(mClickListener);
		soscancel.setOnClickListener(mClickListener);
		IntentFilter mCallIntentFilter = new IntentFilter();
		// The receiver listens for the sos_call action, which WorkThread broadcasts after the
		// countdown.
		mCallIntentFilter.addAction("sos_call");
		registerReceiver(mCallBroadcastReceiver, mCallIntentFilter);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen without calling or messaging; onDestroy then cancels the timer,
		// so onFinish never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	
	private final class SOSOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.sos_phone:
				// The sound is released before dialing so it stops during the call; the screen
				// finishes even with no number, so the press then only dismisses it.
				if (!(TextUtils.isEmpty(call_nub))) {
					if (mp != null) {
						mp.release();
						mp = null;
					}
					soscall();
				}
				finish();
				break;
			case R.id.sos_sms:
				if (!(TextUtils.isEmpty(sms_nub))) {
					if (mp != null) {
						mp.release();
						mp = null;
					}
					sossms();
				}
				finish();
				break;
			case R.id.voicecheckout:
				// Pauses rather than releases, so the same player can resume; the label and
				// soundState are swapped together so the next press does the opposite.
				if (soundState == SOS_SOUND_OPEN) {
					if (mp != null && mp.isPlaying())
						mp.pause();
					mSosVoiceText.setText(R.string.sos_voice_open);
					soundState = SOS_SOUND_CLOSE;
				} else if(soundState == SOS_SOUND_CLOSE){
					if (mp != null)
						mp.start();
					mSosVoiceText.setText(R.string.sos_voice);
					soundState = SOS_SOUND_OPEN;
				}

				break;
			case R.id.soscancel:
				finish();
				break;
			}
		}
	};

	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// A call takes priority: its path sends the SMS later through WorkThread and the
			// handler, so only an SMS-only setup sends here directly.
			if (!(TextUtils.isEmpty(call_nub))) {
				WorkThread wt = new WorkThread();
				wt.start();
				return; // the sos_call receiver finishes once it has placed the call
			} else if (!(TextUtils.isEmpty(sms_nub))) {
				sossms();
			}

			finish();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			countdownText.setClickable(false);
			countdownText.setText(String.valueOf(millisUntilFinished / 1000));

		}
	}

	private BroadcastReceiver mCallBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads the call number fresh from preferences instead of using call_nub. Emergency
			// numbers go through the CALL_EMERGENCY action with NEW_TASK; other numbers in global
			// format use ACTION_CALL. Anything else places no call, but the screen still finishes.
			String num = readFromSharedPreference("call_number");

			if (PhoneNumberUtils.isEmergencyNumber(num)) {
				Intent i = new Intent("android.intent.action.CALL_EMERGENCY");
				i.setData(Uri.fromParts("tel", num, null));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}

			else if (PhoneNumberUtils.isGlobalPhoneNumber(num)) {
				Intent phoneIntent = new Intent(Intent.ACTION_CALL,
						Uri.parse("tel:" + num));
				startActivity(phoneIntent);
			}
			finish();
		}
	};

	/**
	 * Runs off the main thread so the 5000 ms wait does not block the UI; the SMS message is
	 * posted after the wait even if the sleep is interrupted.
	 */
	private class WorkThread extends Thread {
		public void run() {
			Intent intent = new Intent();
			intent.setAction("sos_call");
			sendBroadcast(intent);
			Message msg = new Message();

			try {
				sleep(5000);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}

			msg.what = COMPLETED;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Created during construction on the main thread, so sossms runs on the UI thread when
	 * COMPLETED arrives.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == COMPLETED) {
				if (!(TextUtils.isEmpty(sms_nub))) {
					sossms();
				}
			}
		}
	};

	/**
	 * Same dialing rules as the receiver; used by the call button, which does not go through the
	 * broadcast.
	 */
	private void soscall() {
		String num = readFromSharedPreference("call_number");
		if (PhoneNumberUtils.isEmergencyNumber(num)) {
			Intent i = new Intent("android.intent.action.CALL_EMERGENCY");
			i.setData(Uri.fromParts("tel", num, null));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		} else if (PhoneNumberUtils.isGlobalPhoneNumber(num)) {
			Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri
					.parse("tel:" + num));
			startActivity(phoneIntent);
		}
	}

	/**
	 * Sends to the saved SMS number, using the saved text, or the default text resource when that
	 * is empty. Location is appended only when des_open is "on" and an address exists, giving text
	 * + position label + address; otherwise the text goes alone. divideMessage splits long text
	 * into parts sent as one multipart SMS. In airplane mode nothing is sent and a toast is shown
	 * instead.
	 */
	private void sossms() {
		String isdes = readFromSharedPreference("des_open");
		String num = readFromSharedPreference("sms_number");
		String txt = readFromSharedPreference("sms_text");
		// The address comes from the separate shared_file preferences, not SosSettinginfo.
		String address = readFromSharedFile("addstr");
		String positionText = getResources().getString(R.string.sms_dafult_text_position);
		boolean mAirplaneMode = getAirplaneMode(mContext);

		if (TextUtils.isEmpty(txt)) {
			txt = getResources().getString(R.string.sms_dafult_text);
		}
		if (!mAirplaneMode) {
			if (ON.equals(isdes)) {
				if (address != null) {
					SmsManager smsManager = SmsManager.getDefault();
					smsManager.sendMultipartTextMessage(num, null,
							smsManager.divideMessage(txt + positionText + address), null, null);
				} else {
					SmsManager.getDefault().sendMultipartTextMessage(num, null,
							SmsManager.getDefault().divideMessage(txt), null, null);
				}

			} else {
				SmsManager.getDefault().sendMultipartTextMessage(num, null,
						SmsManager.getDefault().divideMessage(txt), null, null);
			}
		} else {
			Toast.makeText(getApplicationContext(), R.string.sos_air,
					Toast.LENGTH_SHORT).show();

		}
	}

	/**
	 * Returns null when the key was never written.
	 */
	private String readFromSharedPreference(String key) {
		SharedPreferences sharedFile = getSharedPreferences(SOSSETTING_INFO,
				MODE_PRIVATE);

		return sharedFile.getString(key, null);

	}

	private String readFromSharedFile(String key) {
		SharedPreferences sharedFile = getSharedPreferences(SHARED_FILE,
				MODE_PRIVATE);

		return sharedFile.getString(key, null);

	}

	private boolean getAirplaneMode(Context context) {
		// Reads AIRPLANE_MODE_ON with a default of 0; only the value 1 counts as on.
		int isAirplaneMode = Settings.System.getInt(this.getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, 0);
		return (isAirplaneMode == 1) ? true : false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancelling keeps onFinish from calling or messaging after the screen is gone.
		if (time != null) {
			time.cancel();
			time = null;
		}

		if (mp != null) {
			mp.release();
			mp = null;
		}

		if (mCallBroadcastReceiver != null) {
			unregisterReceiver(mCallBroadcastReceiver);
		}

	}
}
