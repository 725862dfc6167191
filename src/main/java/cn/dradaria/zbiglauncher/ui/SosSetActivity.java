/*
 * Edits the emergency settings in the SosSettinginfo preferences that the SOS screen reads: call
 * number, SMS number, SMS text, and whether a location is appended. initView binds the views,
 * fills missing numbers with empty strings, and shows each stored value or an unset label. Each
 * dialog's accept button writes the edited value and calls initView again to refresh the screen.
 * Turning the location switch on starts LocationUtil and locks the switch. After ten seconds
 * WorkThread posts to the handler, which either saves the feature as on or flips the switch back
 * off, depending on whether an address is found in shared_file.
 */
package cn.dradaria.zbiglauncher.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.zbiglauncher.BaseActivity;
import cn.dradaria.zbiglauncher.R;
import cn.dradaria.zbiglauncher.util.LocationUtil;

@SuppressLint("HandlerLeak")
public class SosSetActivity extends BaseActivity implements View.OnClickListener {
	public static final String SOSSETTING_INFO = "SosSettinginfo";
	private static final String SHARED_FILE = "shared_file";
	public static final String DES_OPEN = "des_open";
	/**
	 * Stores the switch state as a boolean, separate from the "on"/"off" string under DES_OPEN
	 * that the SOS screen reads.
	 */
	public static final String DES_OPEN_CHECK = "des_open_check";
	public static final String ADDRESS = "addstr";
	public static final String ON = "on";
	public static final String OFF = "off";
	public static final String SMS_NUMBER = "sms_number";
	public static final String CALL_NUMBER = "call_number";
	public static final String SMS_TEXT = "sms_text";
	private RelativeLayout mCallNubSet, mSmsNubSet, mSmsTxtSet;
	private NubiaSwitch mDesOpenSwitch;
	private TextView call_nub_set_label, call_nub_set_setting,
			sms_nub_set_label, sms_nub_set_setting, sms_txt_set_label,
			sms_txt_set_setting, des_open_set_setting;
	private boolean CHECK_ON = true;
	private boolean CHECK_OFF = false;
	private ZBiglauncherAlertDialog mPhoneNumberDialog;
	private ZBiglauncherAlertDialog mSMSContentDialog;
	private ZBiglauncherAlertDialog mSMSNumberDialog;
	public static final int COMPLETED = 0;
	private LocationUtil mLocationUtil;
	/**
	 * Holds the field of the most recently built dialog, and the accept handlers read it.
	 */
	private EditText et;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sos_set_activity);
		initView();
	}

	/**
	 * Called from onCreate and again after every accepted dialog, so each step re-reads
	 * preferences and re-sets listeners and may run repeatedly.
	 */
	private void initView() {
		mCallNubSet = (RelativeLayout) findViewById(R.id.call_nub_set);
		mSmsNubSet = (RelativeLayout) findViewById(R.id.sms_nub_set);
		mSmsTxtSet = (RelativeLayout) findViewById(R.id.sms_txt_set);
		mDesOpenSwitch = (NubiaSwitch) findViewById(R.id.des_open_set_switch);
		call_nub_set_label = (TextView) findViewById(R.id.call_nub_set_label);
		call_nub_set_setting = (TextView) findViewById(R.id.call_nub_set_setting);
		sms_nub_set_label = (TextView) findViewById(R.id.sms_nub_set_label);
		sms_nub_set_setting = (TextView) findViewById(R.id.sms_nub_set_setting);
		sms_txt_set_label = (TextView) findViewById(R.id.sms_txt_set_label);
		sms_txt_set_setting = (TextView) findViewById(R.id.sms_txt_set_setting);
		des_open_set_setting = (TextView) findViewById(R.id.des_open_set_setting);

		mCallNubSet.setOnClickListener(this);
		mSmsNubSet.setOnClickListener(this);
		mSmsTxtSet.setOnClickListener(this);
		boolean descheck = readBooleanFromSharedPreference(DES_OPEN_CHECK);
		String call_nub = readFromSharedPreference(CALL_NUMBER);
		String sms_nub = readFromSharedPreference(SMS_NUMBER);

		// While the location is awaited the switch is not clickable and keeps its state.
		if (mDesOpenSwitch.isClickable()) {
			mDesOpenSwitch.setChecked(descheck);
		}

		// With the stored switch state off, DES_OPEN is forced to off so the SOS screen does not
		// append a location.
		if (!descheck) {
			writeToSharedPreference(DES_OPEN, OFF);
		} else {
			des_open_set_setting.setText(R.string.sos_yes_des);
		}
		// Writing empty strings makes later reads non-null, so the display checks below can tell
		// unset from set with isEmpty.
		if (call_nub == null) {
			writeToSharedPreference(CALL_NUMBER, "");
		}

		if (sms_nub == null) {
			writeToSharedPreference(SMS_NUMBER, "");
		}

		if (readFromSharedPreference(CALL_NUMBER) != null) {
			if (readFromSharedPreference(CALL_NUMBER).toString().isEmpty()) {
				call_nub_set_label.setText(R.string.call_nub);
				call_nub_set_setting.setText(R.string.sos_unsetting);
			} else {
				call_nub_set_label.setText(R.string.call_nub);
				call_nub_set_setting
						.setText(readFromSharedPreference(CALL_NUMBER));
			}
		}

		if (readFromSharedPreference(SMS_NUMBER) != null) {
			if (readFromSharedPreference(SMS_NUMBER).toString().isEmpty()) {
				sms_nub_set_label.setText(R.string.sms_nub);
				sms_nub_set_setting.setText(R.string.sos_unsetting);
			} else {
				sms_nub_set_label.setText(R.string.sms_nub);
				sms_nub_set_setting
						.setText(readFromSharedPreference(SMS_NUMBER));
			}
		}
		// SMS_TEXT is never defaulted here, so until it is first saved these labels keep their
		// layout text; an empty saved text shows the default message resource.
		if (readFromSharedPreference(SMS_TEXT) != null) {
			if (readFromSharedPreference(SMS_TEXT).toString().isEmpty()) {
				sms_txt_set_label.setText(R.string.sms_txt);
				sms_txt_set_setting.setText(R.string.sms_dafult_text);
			} else {
				sms_txt_set_label.setText(R.string.sms_txt);
				sms_txt_set_setting
						.setText(readFromSharedPreference(SMS_TEXT));
			}
		}

		View cancel = findViewById(R.id.common_title_go_back_view);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView mTitle = (TextView) findViewById(R.id.common_title_headline);
		mTitle.setText(R.string.sos_set);
		mDesOpenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonview,
					boolean isChecked) {
				if (isChecked) {
					// Location is requested first. The label turns red while waiting, and the
					// switch stays unclickable for the ten-second check so it cannot be toggled
					// mid-check.
					startLocationUtil();
					des_open_set_setting.setText(R.string.sos_des_wait);
					des_open_set_setting.setTextColor(getResources().getColor(
							R.color.red));
					mDesOpenSwitch.setClickable(false);
					WorkThread wt = new WorkThread();
					wt.start();
				} else {
					// This branch also runs when the handler calls toggle() after failing to find
					// an address, so it must tolerate that call path.
					if (mLocationUtil != null) {
						destroyLocationUtil();
					}
					des_open_set_setting.setText(R.string.sos_unsetting);
					writeToSharedPreference(DES_OPEN, OFF);
					writeToSharedPreference(DES_OPEN_CHECK, CHECK_OFF);
				}
			}

		});

	}

	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.call_nub_set:
			// Dialog references are kept so onDestroy can dismiss any that are still open.
			mPhoneNumberDialog = createCallnubAlert(CALL_NUMBER).show();
			mPhoneNumberDialog.setCanceledOnTouchOutside(true);
			break;
		case R.id.sms_nub_set:
			mSMSNumberDialog = createCallnubAlert(SMS_NUMBER).show();
			mSMSNumberDialog.setCanceledOnTouchOutside(true);
			break;
		case R.id.sms_txt_set:
			mSMSContentDialog = createSmsTextAlert(SMS_TEXT).show();
			mSMSContentDialog.setCanceledOnTouchOutside(true);
			break;
		}

	}

	private void startLocationUtil() {
		mLocationUtil = new LocationUtil(this);
		mLocationUtil.requestLocation();
	}

	private void destroyLocationUtil() {
		mLocationUtil.destroy();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == COMPLETED) {
				// Runs on the main thread after WorkThread's wait. A missing or empty address
				// means the lookup failed. toggle() fires the unchecked branch of the listener
				// first, which stops LocationUtil, writes off and sets the unset label. The lines
				// after it then replace that label with the not-found text in red.
				String address = readFromSharedFile(ADDRESS);
				if (TextUtils.isEmpty(address)) {
					mDesOpenSwitch.toggle();
					des_open_set_setting.setText(R.string.sos_not_des);
					des_open_set_setting.setTextColor(getResources().getColor(
							R.color.red));
					writeToSharedPreference(DES_OPEN, OFF);
					writeToSharedPreference(DES_OPEN_CHECK, CHECK_OFF);
					mDesOpenSwitch.setClickable(true);

				} else {
					des_open_set_setting.setText(R.string.sos_yes_des);
					des_open_set_setting.setTextColor(getResources().getColor(
							R.color.black));
					// Both the string and the boolean are written, so the SOS screen and the next
					// initView agree that the feature is on.
					writeToSharedPreference(DES_OPEN, ON);
					writeToSharedPreference(DES_OPEN_CHECK, CHECK_ON);
					if (mLocationUtil != null) {
						destroyLocationUtil();
					}
					mDesOpenSwitch.setClickable(true);
				}

			}
		}
	};

	private class WorkThread extends Thread {
		public void run() {
			try {
				// Waits ten seconds off the main thread, then hands the result check to the
				// handler; an interrupted sleep still posts COMPLETED.
				sleep(10000);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
			Message msg = new Message();
			msg.what = COMPLETED;
			handler.sendMessage(msg);
		}
	}

	// saving settings
	private void writeToSharedPreference(String key, String value) {
		SharedPreferences sharedFile = this.getSharedPreferences(SOSSETTING_INFO,
				MODE_PRIVATE);

		// commit writes synchronously, so initView's reads right after a dialog accept see the new
		// value.
		sharedFile.edit().putString(key, value).commit();

	}

	// read setting
	private String readFromSharedPreference(String key) {
		SharedPreferences sharedFile = this.getSharedPreferences(SOSSETTING_INFO,
				MODE_PRIVATE);

		return sharedFile.getString(key, null);

	}

	private void writeToSharedPreference(String key, boolean value) {
		SharedPreferences sharedFile = this.getSharedPreferences(SOSSETTING_INFO,
				MODE_PRIVATE);

		sharedFile.edit().putBoolean(key, value).commit();

	}

	// read setting
	private boolean readBooleanFromSharedPreference(String key) {
		SharedPreferences sharedFile = this.getSharedPreferences(SOSSETTING_INFO,
				MODE_PRIVATE);

		// A missing key reads as false, so the switch starts off until location has once
		// succeeded.
		return sharedFile.getBoolean(key, false);

	}

	private String readFromSharedFile(String key) {
		SharedPreferences sharedFile = this.getSharedPreferences(SHARED_FILE,
				MODE_PRIVATE);

		return sharedFile.getString(key, null);

	}

	/**
	 * Builds a dialog, without showing it; the caller shows it. It holds a numeric field limited
	 * to 12 characters and prefilled with the stored value for key. Accept writes the field text
	 * under the matching key and refreshes the screen; cancel discards the edit.
	 */
	public ZBiglauncherAlertDialog.Builder createCallnubAlert(final String key) {

		et = new EditText(this);
		et.setInputType(InputType.TYPE_CLASS_NUMBER);
		et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				12) });
		et.setText(readFromSharedPreference(key));

		Drawable dw = getResources().getDrawable(R.drawable.bg_edittext);
		et.setBackground(dw);
		et.setMinHeight(90);
		et.setPadding(10, 0, 10, 0);

		ZBiglauncherAlertDialog.Builder builder = new ZBiglauncherAlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.sos_edit))
				.setView(et)
				.setPositiveButton(R.string.accept,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (key == CALL_NUMBER) {
									et.setInputType(InputType.TYPE_CLASS_NUMBER);
									writeToSharedPreference(CALL_NUMBER, et
											.getText().toString());
								}

								if (key == SMS_NUMBER) {
									et.setInputType(InputType.TYPE_CLASS_NUMBER);
									writeToSharedPreference(SMS_NUMBER, et
											.getText().toString());
								}

								if (key == SMS_TEXT) {
									writeToSharedPreference(SMS_TEXT, et
											.getText().toString());
								}
								initView();

							}
						}).setNegativeButton(R.string.canceled, null);

		return builder;

	}
	/**
	 * Same flow as the number dialog, but the field takes free text with no numeric type or length
	 * limit.
	 */
	public ZBiglauncherAlertDialog.Builder createSmsTextAlert(final String key) {

		et = new EditText(this);

		et.setText(readFromSharedPreference(key));

		Drawable dw = getResources().getDrawable(R.drawable.bg_edittext);
		et.setBackground(dw);
		et.setMinHeight(90);
		et.setPadding(10, 0, 10, 0);

		ZBiglauncherAlertDialog.Builder builder = new ZBiglauncherAlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.sos_edit))
				.setView(et)
				.setPositiveButton(R.string.accept,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (key == CALL_NUMBER) {
									et.setInputType(InputType.TYPE_CLASS_NUMBER);
									writeToSharedPreference(CALL_NUMBER, et
											.getText().toString());
								}

								if (key == SMS_NUMBER) {
									et.setInputType(InputType.TYPE_CLASS_NUMBER);
									writeToSharedPreference(SMS_NUMBER, et
											.getText().toString());
								}

								if (key == SMS_TEXT) {
									writeToSharedPreference(SMS_TEXT, et
											.getText().toString());
								}
								initView();

							}
						}).setNegativeButton(R.string.canceled, null);

		return builder;

	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a dialog that is still showing from outliving the destroyed
		// activity's window.
		if (null != mSMSContentDialog) {
			mSMSContentDialog.dismiss();
			mSMSContentDialog = null;
		}
		if (null != mPhoneNumberDialog) {
			mPhoneNumberDialog.dismiss();
			mPhoneNumberDialog = null;
		}
		if (null != mSMSNumberDialog) {
			mSMSNumberDialog.dismiss();
			mSMSNumberDialog = null;
		}

		// Stops a location request that is still pending if the screen closes during the
		// ten-second check.
		if (mLocationUtil != null) {
			mLocationUtil.destroy();
		}
	}

}
