/*
 * Shows the launcher's settings list, where each row either opens a system settings screen, opens
 * another launcher activity, or acts in place. The mobile-data and Wi-Fi switches call NetworkUtil
 * directly and are re-synced to the real state in onResume. Font size is chosen from a
 * single-choice dialog: the index goes to the font_size preference, the matching theme resource
 * goes to font_size_theme, and then reload() is called. Exiting the launcher resets LightView
 * state, closes the camera, finishes the tracked activities and kills the process.
 */
package cn.dradaria.zbiglauncher.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.zbiglauncher.BaseActivity;
import cn.dradaria.zbiglauncher.ExitApplication;
import cn.dradaria.zbiglauncher.R;
import cn.dradaria.zbiglauncher.util.CameraUtil;
import cn.dradaria.zbiglauncher.util.Log;
import cn.dradaria.zbiglauncher.util.NetworkUtil;
import cn.dradaria.zbiglauncher.util.SharedFileUtil;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "jsb";
	private RelativeLayout mWifiSet;
	private RelativeLayout mMobileSet;
	private RelativeLayout mFontSizeSet;
	private RelativeLayout mWallPaperSet;
	private RelativeLayout mTtsSet;
	private RelativeLayout mSafeSet;
	private RelativeLayout mAndroidSet;
	private RelativeLayout mExitLauncherSet;
	private RelativeLayout mAppAbout;
	private String[] mFontSizeArray;
	private NubiaSwitch mMobileSwitch;
	private NubiaSwitch mWifiSwitch;
	private PopupWindow mPopupWindow;
	private Dialog alertDialog;
	private int mSelectedFont = 1;
	private TextView mFontSizeState;
	private ZBiglauncherAlertDialog mFontSelectDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The array is loaded before initView, which indexes it with the stored font preference.
		mFontSizeArray = this.getResources().getStringArray(R.array.fontSize);
		setContentView(R.layout.setting_activity_layout);
		initView();
	}

	private void initView() {
		mFontSizeState = (TextView) findViewById(R.id.font_size_state);
		// Default index 1 matches the normal entry, and the same index is used by saveFontSize and
		// updateFontSize.
		mSelectedFont = SharedFileUtil
				.getIntValue(this, "font_size", 1);
		mFontSizeState.setText(mFontSizeArray[mSelectedFont]);
		mMobileSwitch = (NubiaSwitch) findViewById(R.id.mobile_net_switch);
		mWifiSwitch = (NubiaSwitch) findViewById(R.id.wifi_net_switch);
		mWifiSet = (RelativeLayout) findViewById(R.id.wifi_set);
		mMobileSet = (RelativeLayout) findViewById(R.id.mobile_net_set);
		mFontSizeSet = (RelativeLayout) findViewById(R.id.font_size_set);
		mWallPaperSet = (RelativeLayout) findViewById(R.id.wallpaper_set);
		mSafeSet = (RelativeLayout) findViewById(R.id.safe_set);
		mAndroidSet = (RelativeLayout) findViewById(R.id.android_set);
		mTtsSet = (RelativeLayout) findViewById(R.id.tts_set);
		mExitLauncherSet = (RelativeLayout) findViewById(R.id.exit_launcher_set);
		mAppAbout = (RelativeLayout) findViewById(R.id.appabout_set);
		TextView title = (TextView) findViewById(R.id.common_title_headline);
		title.setText(R.string.setting);

		// Each change of a switch, made by the user or by setChecked below, is passed straight to
		// NetworkUtil with the new state.
		mMobileSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Log.e(TAG, "mMobileSwitch isChecked = " + isChecked);
				NetworkUtil.toggleMobileData(SettingActivity.this, isChecked);
			}
		});
		mWifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Log.e(TAG, "mWifiSwitch isChecked = " + isChecked);
				NetworkUtil.toggleWifi(SettingActivity.this, isChecked);
			}
		});

		mMobileSwitch.setChecked(NetworkUtil.getMobileDataEnabled(this));
		mWifiSwitch.setChecked(NetworkUtil.getWifiEnabled(this));
		mWifiSet.setOnClickListener(this);
		mMobileSet.setOnClickListener(this);
		mFontSizeSet.setOnClickListener(this);
		mWallPaperSet.setOnClickListener(this);
		mSafeSet.setOnClickListener(this);
		mAndroidSet.setOnClickListener(this);
		mTtsSet.setOnClickListener(this);
		mExitLauncherSet.setOnClickListener(this);
		mAppAbout.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Network states may change while a system settings screen opened from here is in front,
		// so the switches are re-read on every resume.
		mMobileSwitch.setChecked(NetworkUtil.getMobileDataEnabled(this));
		mWifiSwitch.setChecked(NetworkUtil.getWifiEnabled(this));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dialogs still showing are dismissed here so they do not outlive the activity's window.
		if (mFontSelectDialog != null) {
			mFontSelectDialog.dismiss();
			mFontSelectDialog = null;
		}
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
	}

	@Override
	public void onClick(View view) {
		// One Intent is prepared per click; each case gives it either an action or an explicit
		// class before starting it.
		Intent intent = new Intent();
		int id = view.getId();
		switch (id) {
		case R.id.wifi_set:
			intent.setAction(android.provider.Settings.ACTION_WIFI_SETTINGS);
			startActivity(intent);
			break;
		case R.id.mobile_net_set:
			intent.setAction(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS);
			startActivity(intent);
			break;
		case R.id.font_size_set:
			selectFontSize();
			break;
		case R.id.wallpaper_set:
			showWallpaperChooser();
			break;
		case R.id.tts_set:
			intent.setClass(this, TtsSetActivity.class);
			startActivity(intent);
			break;
		case R.id.safe_set:
			intent.setClass(this, SosSetActivity.class);
			startActivity(intent);
			break;
		case R.id.android_set:
			intent.setAction(android.provider.Settings.ACTION_SETTINGS);
			startActivity(intent);
			break;
		case R.id.appabout_set:
			intent.setClass(this, AppAboutActivity.class);
			startActivity(intent);
			break;
		case R.id.exit_launcher_set:
			exitLauncher();
			break;
		default:
			Log.e(TAG, "Unkown resource id.");
			break;
		}
	}

	/**
	 * LightView's stored state is reset and the camera is closed before the process is killed,
	 * since nothing runs after killProcess.
	 */
	private void exitLauncher() {
		LightView.setStateFromSetting(SettingActivity.this, 1);
		LightView.setHomeStateFromSetting(SettingActivity.this, "lightClose");
		CameraUtil.closeCamera();
		ExitApplication.exit();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private void showWallpaperChooser() {
		String setWallpagerTitle = getResources()
				.getString(R.string.setWallPaper);
		Intent pickWallpaper = new Intent(Intent.ACTION_SET_WALLPAPER);

		Intent chooser = Intent.createChooser(pickWallpaper, setWallpagerTitle);
		startActivity(chooser);
	}

	/**
	 * The stored index is re-read each time so the dialog opens with the currently saved choice
	 * checked.
	 */
	private void selectFontSize() {
		String[] items = mFontSizeArray;
		mSelectedFont = SharedFileUtil
				.getIntValue(this, "font_size", 1);
		ZBiglauncherAlertDialog.Builder builder = new ZBiglauncherAlertDialog.Builder(
				this);
		builder.setTitle(getResources().getString(R.string.fontSize))
				.setSingleChoiceItems(items, mSelectedFont,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Order matters: saveFontSize must update mSelectedFont before
								// updateFontSize reads it to choose a theme.
								saveFontSize(which);
								updateFontSize();
								mFontSizeState.setText(mFontSizeArray[which]);
							}
						});
		mFontSelectDialog = builder.create();
		mFontSelectDialog.setCanceledOnTouchOutside(true);
		mFontSelectDialog.show();
	}

	/**
	 * Only indices 0 to 2 change mSelectedFont; any other value leaves the previous choice, which
	 * is still written back to font_size.
	 */
	private void saveFontSize(int which) {
		switch (which) {
		case 0:
			mSelectedFont = 0;
			break;
		case 1:
			mSelectedFont = 1;
			break;
		case 2:
			mSelectedFont = 2;
			break;
		default:
			break;
		}
		SharedFileUtil.putIntValue(this, "font_size",
				mSelectedFont);
	}

	/**
	 * Maps the index to a theme, so choosing 2 stores veryLargeTextSizeTheme under
	 * font_size_theme, and then calls reload().
	 */
	private void updateFontSize() {
		switch (mSelectedFont) {
		case 0:
			SharedFileUtil.putIntValue(this, "font_size_theme",
					R.style.smallTextSizeTheme);
			break;
		case 1:
			SharedFileUtil.putIntValue(this, "font_size_theme",
					R.style.normalTextSizeTheme);
			break;
		case 2:
			SharedFileUtil.putIntValue(this, "font_size_theme",
					R.style.veryLargeTextSizeTheme);
			break;
		default:
			Log.e(TAG, "Unknown selected font.");
			break;
		}
		reload();
	}
}
