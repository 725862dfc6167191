/*
 * Runs the launcher's home screen, which builds a paged workspace, fills it with items from
 * LauncherModel, and sets the static wallpaper as its background. onCreate records the display
 * size into static fields, shows a progress dialog and builds one empty workspace page per screen
 * count before starting the model load. The model then calls back into bindItems and endBinding,
 * and endBinding dismisses that dialog. The activity also registers a call-state listener and an
 * SMS receiver, and onDestroy undoes each registration and releases the wallpaper bitmap and TTS
 * service.
 */
package cn.dradaria.zbiglauncher.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.LinearLayout;

import cn.dradaria.zbiglauncher.ExitApplication;
import cn.dradaria.zbiglauncher.R;
import cn.dradaria.zbiglauncher.ZBigLauncherApplication;
import cn.dradaria.zbiglauncher.model.ItemInfo;
import cn.dradaria.zbiglauncher.model.LauncherModel;
import cn.dradaria.zbiglauncher.model.LauncherPhoneStateListener;
import cn.dradaria.zbiglauncher.model.LauncherSMSBroadcastReceiver;
import cn.dradaria.zbiglauncher.util.CameraUtil;
import cn.dradaria.zbiglauncher.util.Log;
import cn.dradaria.zbiglauncher.util.ScreenUtil;
import cn.dradaria.zbiglauncher.util.SharedFileUtil;
import cn.dradaria.zbiglauncher.util.TtsService;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * Main activity of launcher
 *
 */
public class ScreenSlideActivity extends Activity implements LauncherModel.Callbacks {

    public static final String TAG = ScreenSlideActivity.class.getSimpleName();

    /**
     * Set from the display metrics in onCreate; the static window size fields below are read by
     * drawableToBitmap to crop the wallpaper to exactly one screen.
     */
    public static float mDensity;//屏幕密度的缩放量

    public static int WINDOW_WIDTH; // 窗口的宽度分辨率、

    public static int WINDOW_HEIGHT; // 窗口的高度分辨率

    public static int mNumPages;

    private LinearLayout mRootView;

    private ScreenWorkspace mWorkspace;

    private CirclePageIndicator indicator;

    private LayoutInflater inflater;

    private ZBigLauncherApplication app;

    private LauncherModel mModel;

    private ProgressDialog mBindingBar;

    private LauncherSMSBroadcastReceiver mSmsBroadcast;

    private int mScreenNum;

    private LauncherPhoneStateListener launcherStateListener;

    private TelephonyManager manager;

    private Bitmap mBackgroundBitmap;

    private int mTtsInstalled;

    private TtsService mTtsService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.setDebugMode(true);
        // The dialog is shown before the layout is set and stays up until endBinding dismisses it
        // once the model finishes binding.
        createBindingDialog();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mDensity = dm.density;
        WINDOW_HEIGHT = dm.heightPixels;
        WINDOW_WIDTH = dm.widthPixels;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_screen_slide);

        mRootView = (LinearLayout) findViewById(R.id.rootView);

        mWorkspace = (ScreenWorkspace) findViewById(R.id.workspace);
        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setWorkspace(mWorkspace);
        inflater = getLayoutInflater();

        app = (ZBigLauncherApplication) getApplication();
        // Registers this activity with the application and gets the shared model back; the model
        // later calls the Callbacks methods implemented below.
        mModel = app.setLauncher(this);
        // Pages are built before startLoading so that they already exist when the model binds
        // items into them.
        initWorkspace();
        mModel.startLoading(this);
        // The extra is 1-based, so a value of 3 selects page index 2, while 0 or a missing extra
        // leaves the default first page.
        int currentScreen = getIntent().getIntExtra("currentScreen", 0);
        if (currentScreen > 0) {
            mWorkspace.setCurrentScreen(currentScreen - 1);
        }
        // Sound setup runs off the main thread; the task skips itself if an earlier instance
        // already initialised it.
        new initCameralTask().execute();
        registerIncomingPhoneListener(this);

        registerSMSListener(this);
        // Tracked so that ExitApplication can close it together with the other registered
        // activities; onDestroy removes it again.
        ExitApplication.add(this);
    }

    /**
     * Receives SMS_RECEIVED broadcasts through LauncherSMSBroadcastReceiver; the receiver is kept
     * in a field so onDestroy can unregister it.
     */
    private void registerSMSListener(Context mContext) {
        IntentFilter filter = new IntentFilter();
        mSmsBroadcast = new LauncherSMSBroadcastReceiver();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(mSmsBroadcast, filter);
    }

    /**
     * Listens for call-state changes only; onDestroy switches the same listener to LISTEN_NONE.
     */
    private void registerIncomingPhoneListener(Context mContext) {
        manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        launcherStateListener = new LauncherPhoneStateListener(mContext);
        manager.listen(launcherStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }


    private void createBindingDialog() {
        mBindingBar = ProgressDialog.show(ScreenSlideActivity.this,
                getResources().getString(R.string.binding),
                getResources().getString(R.string.waiting));
        mBindingBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Rebuilds the workspace from scratch, with one page per index from 0 to mScreenNum - 1, and
     * resets the indicator to the first page.
     */
    private void initWorkspace() {
        mScreenNum = ScreenUtil.getScreenDefaultSize(ScreenSlideActivity.this);
        indicator.setCount(mScreenNum);
        indicator.setCurrentItem(0);
        mWorkspace.removeAllViews();
        for (int i = 0; i < mScreenNum; i++) {
            mWorkspace.addScreen(i);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        WallpaperManager wallpaperManager = WallpaperManager
                .getInstance(this);
        // getWallpaperInfo is null when the wallpaper is static rather than live, so only a static
        // image is copied into the background; for a live wallpaper the background is cleared.
        WallpaperInfo winfo = wallpaperManager.getWallpaperInfo();
        if (winfo == null) {
            Drawable wallpaperDrawable = wallpaperManager.getDrawable();
            mBackgroundBitmap = drawableToBitmap(wallpaperDrawable);
            BitmapDrawable bd = new BitmapDrawable(getResources(),
                    mBackgroundBitmap);
            mRootView.setBackground(bd);
        } else {
            mRootView.setBackground(null);
        }

        // The TTS service is created at most once per activity, and only when the stored flag
        // equals 1.
        mTtsInstalled = SharedFileUtil.getIntValue(this, "tts_installed", 0);
        if (mTtsInstalled == 1 && mTtsService == null) {
            mTtsService = TtsService.getInstance(ScreenSlideActivity.this);
        }
    }

    /**
     * Draws the drawable at its natural size and cuts a window-sized piece from its centre. For
     * example, a 1440x1280 wallpaper on a 720x1280 window gives left = (1440 - 720) / 2 = 360 and
     * top = 0.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        drawable.setBounds(0, 0,
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        int top = 0, left = 0;
        if (drawable.getIntrinsicWidth() > WINDOW_WIDTH) {
            left = (bitmap.getWidth() - WINDOW_WIDTH) / 2;
        }
        if (drawable.getIntrinsicHeight() > WINDOW_HEIGHT) {
            top = (bitmap.getHeight() - WINDOW_HEIGHT) / 2;
        }
        return Bitmap.createBitmap(bitmap, left, top,
                WINDOW_WIDTH, WINDOW_HEIGHT, null, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        switch (keyCode) {
            // The launcher swallows the back key
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                return super.onKeyDown(keyCode, ev);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases in turn the model's app list, the call listener, the TTS service, the wallpaper
        // bitmap and the SMS receiver acquired in onCreate and onResume.
        if (mModel != null) {
            mModel.clearApps();
        }
        if (manager != null) {
            manager.listen(launcherStateListener, PhoneStateListener.LISTEN_NONE);
            launcherStateListener = null;
            manager = null;
        }
        if (mTtsService != null) {
            mTtsService.clear();
            mTtsService = null;
        }
        if (mBackgroundBitmap != null && !mBackgroundBitmap.isRecycled()) {
            mBackgroundBitmap.recycle();
            mBackgroundBitmap = null;
        }
        if (mSmsBroadcast != null) {
            unregisterReceiver(mSmsBroadcast);
        }
        ExitApplication.remove(this);
    }

    @Override
    public boolean startBinding(Activity activity) {
        Log.d(TAG, "startBinding ...");
        return false;
    }

    @Override
    public boolean endBinding(Activity activity) {
        Log.d(TAG, "endBinding ...");
        // The dialog is dismissed only while it is showing and the activity is not finishing;
        // nulling the field makes any later call a no-op.
        if (mBindingBar != null && mBindingBar.isShowing() && !activity.isFinishing()) {
            mBindingBar.dismiss();
            mBindingBar = null;
        }
        return false;
    }

    @Override
    public void bindItems(ArrayList<ItemInfo> items) {
        final ScreenWorkspace workspace = mWorkspace;
        for (int i = 0; i < items.size(); i++) {
            final ItemInfo item = items.get(i);
            Log.d(TAG, "bindItems ..." + item.cellX + " " + item.cellY + " " + item.screen);
            switch (item.itemType) {
                case 2:
                    workspace.addInScreen(item);
                    break;
                default:
                    break;
            }
        }
        workspace.requestLayout();
    }

    public ScreenWorkspace getWorkspace() {
        return mWorkspace;
    }

    public LauncherModel getModel() {
        return mModel;
    }

    /**
     * Initialises the camera click sound once; the check on CameraUtil's static fields lets later
     * activity instances skip the work.
     */
    private class initCameralTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if (CameraUtil.mSp == null && CameraUtil.mClickSoundId == 0) {
                CameraUtil.initSound(getApplicationContext());
            }
            return null;
        }
    }
}
