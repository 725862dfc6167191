/*
 * Settings screen with two switches that turn speech on for the launcher and for phone and SMS;
 * SharedFileUtil stores each as 1 or 0. onCreate records whether the speech package is installed,
 * and initView restores the switches from storage only in that case. While the package is missing,
 * touching either row or switch calls updateVersion. MyTask then fetches a version map from
 * CheckTts off the main thread, and onPostExecute posts it to mHandler as message 1. The handler
 * closes the spinner and passes the map to update, which shows an error toast or offers a download
 * dialog.
 */
package cn.dradaria.zbiglauncher.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.zbiglauncher.BaseActivity;
import cn.dradaria.zbiglauncher.R;
import cn.dradaria.zbiglauncher.util.CheckTts;
import cn.dradaria.zbiglauncher.util.Log;
import cn.dradaria.zbiglauncher.util.PackageQueryUtil;
import cn.dradaria.zbiglauncher.util.SharedFileUtil;
import cn.dradaria.zbiglauncher.util.TtsInfo;

import java.util.Iterator;
import java.util.Map;

public class TtsSetActivity extends BaseActivity {

    private static final String TAG = "TtsSetActivity";
    /**
     * Keys in the shared file. The two switch keys hold 1 for on and 0 for off; TTS_INSTALLED
     * holds the install state written in onCreate.
     */
    public static final String TTS_LAUCHER = "tts_launcher";
    public static final String TTS_PHONE_SMS = "tts_phone_sms";
    public static final String TTS_INSTALLED = "tts_installed";

    private RelativeLayout mTtsLauncherLayout;
    private RelativeLayout mTtsPhoneSmsLayout;
    private NubiaSwitch mTtsLauncher;
    private NubiaSwitch mTtsPhoneSms;
    private TtsClickListener mListener;
    /**
     * Set only in onCreate, and every toggle path branches on it. A package installed while this
     * screen is open is therefore not seen until the activity is created again.
     */
    private boolean mInstallFlag = false;
    private MyTask myTask;
    private ProgressDialog progressDialog;
    private ProgressBar progressBar;
    /**
     * Holds the open upgrade dialog; both of its buttons dismiss it and reset this field to null.
     */
    private ZBiglauncherDialog alertDialog;

    /**
     * what == 1 carries the version-check map from MyTask. A null map is ignored. Otherwise the
     * spinner is closed before update() runs.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    if (msg.obj != null) {
                        progressBar.setVisibility(View.GONE);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        @SuppressWarnings("unchecked")
                        Map<String, Object> map = (Map<String, Object>) msg.obj;
                        Log.e("lle", "update---before");
                        update(map);
                        Log.e("lle", "update---after");
                    }
                    break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tts_set_activity_layout);
        // Stores 1 under TTS_INSTALLED, or 0 when the package is gone. getOldVersion later reads
        // that same key as the installed version code to compare with the server's.
        if (PackageQueryUtil.queryTtsApp(this, "iflytek.speech")) {
            mInstallFlag = true;
            SharedFileUtil.putIntValue(this, TTS_INSTALLED, 1);
        } else {
            SharedFileUtil.putIntValue(this, TTS_INSTALLED, 0);
        }
        initView();
    }

    private void initView() {
        mListener = new TtsClickListener();
        mTtsLauncherLayout = (RelativeLayout) findViewById(R.id.tts_launcher_layout);
        mTtsPhoneSmsLayout = (RelativeLayout) findViewById(R.id.tts_phone_sms_layout);
        // Both rows share one listener, which dispatches on the view id.
        mTtsLauncherLayout.setOnClickListener(mListener);
        mTtsPhoneSmsLayout.setOnClickListener(mListener);

        progressBar = (ProgressBar) findViewById(R.id.progress);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getString(
                R.string.checkttsversion));
        mTtsLauncher = (NubiaSwitch) findViewById(R.id.tts_launcher_switch);
        mTtsPhoneSms = (NubiaSwitch) findViewById(R.id.tts_phone_sms_switch);
        // A switch starts on only when the package is installed and its stored value is 1.
        // Otherwise the stored value is rewritten to 0, so a 1 left from an earlier install is
        // cleared once the package is gone.
        if (mInstallFlag
                && SharedFileUtil.getIntValue(this, TTS_LAUCHER, 0) == 1) {
            mTtsLauncher.setChecked(true);
        } else {
            mTtsLauncher.setChecked(false);
            SharedFileUtil.putIntValue(this, TTS_LAUCHER, 0);
        }
        if (mInstallFlag
                && SharedFileUtil.getIntValue(this, TTS_PHONE_SMS, 0) == 1) {
            mTtsPhoneSms.setChecked(true);
        } else {
            mTtsPhoneSms.setChecked(false);
            SharedFileUtil.putIntValue(this, TTS_PHONE_SMS, 0);
        }

        // The listeners are attached after the restoring setChecked calls, so restoring the saved
        // state does not run their storage writes or version checks.
        mTtsLauncher.setOnCheckedChangeListener(mTtsLauncherListener);
        mTtsPhoneSms.setOnCheckedChangeListener(mTtsPhoneSmsListener);

        View cancel = findViewById(R.id.common_title_go_back_view);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        TextView titleName = (TextView) findViewById(R.id.common_title_headline);
        titleName.setText(R.string.setting_tts);
    }

    /**
     * Taps anywhere on a row, not only on its switch, go through here and act on the matching
     * switch.
     */
    private final class TtsClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.tts_launcher_layout:
                    setLauncherCheckedChanged();
                    break;
                case R.id.tts_phone_sms_layout:
                    setPhoneSmsCheckedChanged();
                    break;
                default:
            }
        }
    }

    /**
     * Without the package, the switch is left alone and a version check starts along with the
     * toast. With it, the switch flips and its new state is stored as 1 or 0.
     */
    private void setLauncherCheckedChanged() {
        if (!mInstallFlag) {
            updateVersion();
            Toast.makeText(this, R.string.uninstall_tts, Toast.LENGTH_LONG)
                    .show();
        } else {
            mTtsLauncher.toggle();
            if (mTtsLauncher.isChecked()) {
                SharedFileUtil.putIntValue(this, TtsSetActivity.TTS_LAUCHER, 1);
            } else {
                SharedFileUtil.putIntValue(this, TtsSetActivity.TTS_LAUCHER, 0);
            }
        }
    }

    private void setPhoneSmsCheckedChanged() {
        if (!mInstallFlag) {
            updateVersion();
            Toast.makeText(this, R.string.uninstall_tts, Toast.LENGTH_LONG)
                    .show();
        } else {
            mTtsPhoneSms.toggle();
            if (mTtsPhoneSms.isChecked()) {
                SharedFileUtil
                        .putIntValue(this, TtsSetActivity.TTS_PHONE_SMS, 1);
            } else {
                SharedFileUtil
                        .putIntValue(this, TtsSetActivity.TTS_PHONE_SMS, 0);
            }
        }
    }

    private OnCheckedChangeListener mTtsLauncherListener = new OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            // Forces the switch back off so it cannot stay on without the package, then starts the
            // same version check as a row tap.
            if (!mInstallFlag) {
                buttonView.setChecked(false);
                updateVersion();
                Toast.makeText(TtsSetActivity.this, R.string.uninstall_tts,
                        Toast.LENGTH_LONG).show();
            } else {
                if (isChecked) {
                    SharedFileUtil
                            .putIntValue(TtsSetActivity.this, TTS_LAUCHER, 1);
                } else {
                    SharedFileUtil
                            .putIntValue(TtsSetActivity.this, TTS_LAUCHER, 0);
                }
            }
        }
    };

    private OnCheckedChangeListener mTtsPhoneSmsListener = new OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            // Same rule as the launcher switch, applied to the TTS_PHONE_SMS key.
            if (!mInstallFlag) {
                buttonView.setChecked(false);
                updateVersion();
                Toast.makeText(TtsSetActivity.this, R.string.uninstall_tts,
                        Toast.LENGTH_LONG).show();
            } else {
                if (isChecked) {
                    SharedFileUtil.putIntValue(TtsSetActivity.this,
                            TTS_PHONE_SMS, 1);
                } else {
                    SharedFileUtil.putIntValue(TtsSetActivity.this,
                            TTS_PHONE_SMS, 0);
                }
            }
        }
    };

    /**
     * Shows the spinner, which the handler closes when the result arrives, and starts the check.
     */
    private void updateVersion() {
        if (progressDialog != null) {
            progressDialog.show();
        }
        // A new task is built on every call because an AsyncTask instance can be executed only
        // once. Each tap while the package is missing starts another check.
        myTask = new TtsSetActivity.MyTask(this, mHandler, progressBar);
        myTask.execute();
    }

    /**
     * Walks every entry of the server map. An error entry with value 0, 1 or 2 shows the network,
     * unknown or server message; any other value shows nothing. A ttsInfo entry carries a TtsInfo.
     * The download dialog appears only when the stored version is lower than its mVerCode,
     * external storage is available and the activity is not finishing. For example, a stored 0
     * with mVerCode 3 opens the dialog, while a stored 3 with mVerCode 3 shows nothing.
     */
    private void update(Map<String, Object> map) {
        if (map != null) {

            // Entries are handled in the map's iteration order, so a map holding both keys
            // produces both results.
            Iterator<String> iterator = map.keySet().iterator();
            for (; iterator.hasNext();) {
                String key = iterator.next();
                Object value = null;
                Log.e("lle---key", key);
                value = map.get(key);
                if (!TextUtils.isEmpty(key)) {
                    if (key.equals("error")) {
                        if (value.equals("0")) {
                            Toast.makeText(
                                    this,
                                    getResources().getString(
                                            R.string.ERROR_NETWORK),
                                    Toast.LENGTH_SHORT).show();
                        } else if (value.equals("1")) {
                            Toast.makeText(
                                    this,
                                    getResources().getString(
                                            R.string.ERROR_UNKONW),
                                    Toast.LENGTH_SHORT).show();
                        } else if (value.equals("2")) {
                            Toast.makeText(
                                    this,
                                    getResources().getString(
                                            R.string.ERROR_SERVER),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else if (key.equals("ttsInfo")) {
                        int oldVersion = getOldVersion();
                        final TtsInfo apk = (TtsInfo) value;
                        Log.e("lle", String.valueOf(oldVersion) + "***************"
                                + String.valueOf(apk.mVerCode));
                        if (oldVersion < apk.mVerCode) {
                            if (CheckTts.externalMemoryAvailable()) {
                                // The dialog is skipped while the activity is finishing, because
                                // it could not be shown on a closing window.
                                if (!this.isFinishing()) {
                                    LayoutInflater inflater = LayoutInflater
                                            .from(this);
                                    View layout = inflater.inflate(
                                            R.layout.update_version, null);
                                    Button update = (Button) layout
                                            .findViewById(R.id.update);
                                    Button tuichu = (Button) layout
                                            .findViewById(R.id.tuichu);
                                    alertDialog = new ZBiglauncherDialog(this,
                                            R.style.MyDialogStyle);
                                    alertDialog.setContentView(layout);
                                    alertDialog.setCanceledOnTouchOutside(true);
                                    alertDialog.show();
                                    // The update button downloads using the APK name from the
                                    // server entry and then closes the dialog; the other button
                                    // only closes it.
                                    update.setOnClickListener(new OnClickListener() {
                                        public void onClick(View arg0) {
                                            // 升级
                                            CheckTts.downloadNewVersion(
                                                    apk.mApkName,
                                                    TtsSetActivity.this);
                                            if (alertDialog != null) {
                                                alertDialog.dismiss();
                                                alertDialog = null;
                                            }
                                        }
                                    });
                                    tuichu
                                            .setOnClickListener(new OnClickListener() {
                                                public void onClick(View arg0) {
                                                    if (alertDialog != null) {
                                                        alertDialog.dismiss();
                                                        alertDialog = null;
                                                    }
                                                }
                                            });
                                }
                            } else {
                                // Shown in place of the dialog when external storage is not
                                // available for the download.
                                Toast.makeText(this,
                                        getResources().getString(R.string.noCash),
                                        Toast.LENGTH_SHORT).show();
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Defaults to 0 when nothing is stored, which any positive server version code exceeds.
     */
    private int getOldVersion() {
        int oldVersionCode = SharedFileUtil.getIntValue(this,
                TTS_INSTALLED, 0);
        Log.e("lle",String.valueOf(oldVersionCode));
        return oldVersionCode;
    }

    /**
     * Called from MyTask.doInBackground, so the server request runs off the main thread.
     */
    private Map<String, Object> getApkVersion() {
        return CheckTts.getVersionFromServer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the spinner from outliving the activity's window.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Runs the version request in the background and delivers the map through the handler it was
     * given, without touching the views itself.
     */
    private class MyTask extends AsyncTask<Void, Integer, Map<String, Object>> {
        private Context context;
        private Handler mHandler;
        private ProgressBar progressBar;

        public MyTask(Context context, Handler mHandler,
                ProgressBar progressBar) {
            super();
            this.context = context;
            this.mHandler = mHandler;
            this.progressBar = progressBar;
        }

        protected Map<String, Object> doInBackground(Void... arg0) {
            return getApkVersion();
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            Message msg = new Message();
            msg.obj = result;
            msg.what = 1;
            mHandler.sendMessage(msg);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Sets the bar to the first published value.
            progressBar.setProgress(values[0]);
        }

    }
}
