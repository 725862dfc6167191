/*
 * Shows the about screen: the installed version name, a link to user feedback and a manual update
 * check. A tap on the update row shows a spinner and runs MyTask, which fetches a result map from
 * CheckVersion off the main thread. onPostExecute wraps that map in a message with what 1 and
 * hands it to mHandler, which hides the progress widgets and routes the map to update or
 * updateAuto depending on mManualCheck. Both read an "apkInfo" entry and compare its version code
 * with the installed one. When the server's code is higher and external storage is available, they
 * offer a dialog whose update button starts the download through CheckVersion.
 */
package cn.dradaria.zbiglauncher.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.zbiglauncher.BaseActivity;
import cn.dradaria.zbiglauncher.R;
import cn.dradaria.zbiglauncher.util.ApkInfo;
import cn.dradaria.zbiglauncher.util.CheckVersion;
import cn.dradaria.zbiglauncher.util.Log;

import java.util.Iterator;
import java.util.Map;

public class AppAboutActivity extends BaseActivity implements OnClickListener {
	private ImageButton mBackup;
	private RelativeLayout mUserFeedBack;
	private RelativeLayout mVersionUpdate;
	private TextView mVersionText;
	/**
	 * The update dialog now on screen, or null; its button handlers dismiss it and clear the
	 * field, so a later check builds a new one.
	 */
	private ZBiglauncherDialog alertDialog;
	private MyTask myTask;
	private ProgressBar progressBar;
	private ProgressDialog progressDialog;
	/**
	 * Set before each manual check and cleared once its result is handled; it chooses between
	 * update, which reports every outcome, and updateAuto, which stays silent unless a newer
	 * version exists.
	 */
	private boolean mManualCheck = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.theme_appabout_dialog);

		mUserFeedBack = (RelativeLayout) findViewById(R.id.userfeedback);
		mVersionUpdate = (RelativeLayout) findViewById(R.id.versionupdate);

		mUserFeedBack.setOnClickListener(this);
		mVersionUpdate.setOnClickListener(this);

		progressBar = (ProgressBar) findViewById(R.id.progress);

		progressDialog = new ProgressDialog(AppAboutActivity.this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getResources().getString(R.string.checkversion));

		mVersionText = (TextView) findViewById(R.id.about_version);
		View cancel = findViewById(R.id.common_title_go_back_view);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView aboutTv = (TextView) findViewById(R.id.common_title_headline);
		aboutTv.setText(R.string.aboutsoftware);
		// getVersionName throws if the package lookup fails; the version line then keeps its
		// layout text and the screen still opens.
		try {
			String versionText = getString(R.string.aboutname) + getVersionName();
			mVersionText.setText(versionText);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent();
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.userfeedback:
			intent.setClass(AppAboutActivity.this, UserFeedBackActivity.class);
			startActivity(intent);
			break;
		case R.id.versionupdate:
			updateVersion();

			break;
		default:
			Log.e("lle", "Unkown resource id.");
			break;
		}
	}

	private void updateVersion() {
		if (progressDialog != null) {
			progressDialog.show();
		}
		// Must be set before the task starts, because mHandler reads it when the result arrives.
		mManualCheck = true;
		// A new task is built for every check, since an AsyncTask instance can be executed only
		// once.
		myTask = new MyTask(AppAboutActivity.this, mHandler, progressBar);
		myTask.execute();
	}

	private class MyTask extends AsyncTask<Void, Integer, Map<String, Object>> {

		private Context context;
		private Handler mHandler;

		private ProgressBar progressBar;

		public MyTask(Context context, Handler mHandler, ProgressBar progressBar) {
			this.context = context;
			this.mHandler = mHandler;
			this.progressBar = progressBar;
		}

		@Override
		protected Map<String, Object> doInBackground(Void... params) {

			// Runs on a worker thread, so the server request in CheckVersion does not block the
			// UI.
			return getApkVersion();
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {

			// The map travels through mHandler under what 1, so all result handling happens in
			// handleMessage.
			Message msg = new Message();
			msg.obj = result;
			msg.what = 1;
			mHandler.sendMessage(msg);

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			this.progressBar.setProgress(values[0]);
		}
	}

	@SuppressWarnings("unchecked")
	private void updateAuto(Map<String, Object> result) {

		if (result != null) {
			Iterator<String> iter = result.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				final Object value = result.get(key);
				if (!TextUtils.isEmpty(key)) {

					if (key.equals("apkInfo")) {

						int oldVersion = getOldVersion();
						final ApkInfo apk = (ApkInfo) value;
						// For example, an installed version code of 5 against an mVerCode of 6
						// offers the update, while 6 against 6 does nothing.
						if (oldVersion < apk.mVerCode) {

							boolean storageAvailable = CheckVersion.externalMemoryAvailable();
							if (storageAvailable) {
								// No dialog is shown if the activity is finishing, because a
								// dialog cannot be attached to a window that is going away.
								if (!AppAboutActivity.this.isFinishing()) {
									View layout = LayoutInflater.from(AppAboutActivity.this).inflate(R.layout.update_version, null);
									Button update = (Button) layout.findViewById(R.id.update);
									Button tuichu = (Button) layout.findViewById(R.id.tuichu);
									alertDialog = new ZBiglauncherDialog(AppAboutActivity.this, R.style.MyDialogStyle);
									alertDialog.setContentView(layout);
									alertDialog.setCanceledOnTouchOutside(true);
									alertDialog.show();
									update.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {

											CheckVersion.downloadNewVersion(apk.mApkName, AppAboutActivity.this);

											if (alertDialog != null) {
												alertDialog.dismiss();
												alertDialog = null;
											}
										}
									});
									tuichu.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {

											if (alertDialog != null) {
												alertDialog.dismiss();
												alertDialog = null;
											}

										}
									});
								}
							}

						}

					}

				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void update(Map<String, Object> result) {
		if (result != null) {
			Iterator<String> iter = result.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				final Object value = result.get(key);
				if (!TextUtils.isEmpty(key)) {
					if (key.equals("error")) {

						if (value.equals("0")) {
							Toast.makeText(AppAboutActivity.this, getResources().getString(R.string.ERROR_NETWORK), Toast.LENGTH_SHORT).show();
						} else if (value.equals("1")) {
							Toast.makeText(AppAboutActivity.this, getResources().getString(R.string.ERROR_UNKONW), Toast.LENGTH_SHORT).show();
						} else if (value.equals("2")) {
							Toast.makeText(AppAboutActivity.this, getResources().getString(R.string.ERROR_SERVER), Toast.LENGTH_SHORT).show();
						}

					} else if (key.equals("apkInfo")) {

						int oldVersion = getOldVersion();
						final ApkInfo apk = (ApkInfo) value;
						if (oldVersion < apk.mVerCode) {

							boolean storageAvailable = CheckVersion.externalMemoryAvailable();
							if (storageAvailable) {
								if (!AppAboutActivity.this.isFinishing()) {
									LayoutInflater inflater = LayoutInflater.from(AppAboutActivity.this);
									View layout = inflater.inflate(R.layout.update_version, null);
									Button update = (Button) layout.findViewById(R.id.update);
									Button tuichu = (Button) layout.findViewById(R.id.tuichu);
									alertDialog = new ZBiglauncherDialog(AppAboutActivity.this, R.style.MyDialogStyle);
									alertDialog.setContentView(layout);
									alertDialog.setCanceledOnTouchOutside(true);
									alertDialog.show();

									update.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {

											CheckVersion.downloadNewVersion(apk.mApkName, AppAboutActivity.this);

											if (alertDialog != null) {
												alertDialog.dismiss();
												alertDialog = null;
											}
										}
									});
									tuichu.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {

											if (alertDialog != null) {
												alertDialog.dismiss();
												alertDialog = null;
											}

										}
									});
								}
							} else {
								// Reached when a newer version exists but external storage is
								// unavailable, so nothing could be downloaded.
								Toast.makeText(AppAboutActivity.this, getResources().getString(R.string.noCash), Toast.LENGTH_SHORT).show();
							}
						} else {
							// Also covers an equal version code, since only a strictly greater
							// server code counts as an update.
							Toast.makeText(AppAboutActivity.this, getResources().getString(R.string.nowVersion), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Created along with the activity on the main thread, so handleMessage runs on the UI thread;
	 * a message whose obj is null is ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (msg.obj != null) {
					// Both progress indicators are hidden before the result is examined.
					progressBar.setVisibility(View.GONE);
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					@SuppressWarnings("unchecked")
					Map<String, Object> result = (Map<String, Object>) msg.obj;
					if (mManualCheck) {
						update(result);
						mManualCheck = false;
					} else {
						updateAuto(result);
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Returns the installed versionCode, the number that update and updateAuto compare with the
	 * server's mVerCode.
	 */
	private int getOldVersion() {
		PackageManager packManager = this.getPackageManager();
		PackageInfo packInfo = null;
		try {
			packInfo = packManager.getPackageInfo(this.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		int version = packInfo.versionCode;
		return version;
	}

	// Get the version name
	private String getVersionName() throws Exception {
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		String version = packInfo.versionName;
		return version;
	}

	// Get the version info from the server
	private Map<String, Object> getApkVersion() {
		// update and updateAuto read the keys "error" and "apkInfo" from the map returned here.
		return CheckVersion.getVersionFromServer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing the spinner here keeps it from outliving the activity's window if the screen
		// closes during a check.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

}
