/*
 * Launcher tile that switches the camera flash on and off as a torch and keeps its on/off state in
 * system settings. A tap may speak the label, vibrates, and checks the device feature list for a
 * camera flash. WorkThread then gets any missing camera, parameters and click sound through
 * CameraUtil's shared static fields and posts COMPLETED to handler, which does the toggle on the
 * view's thread. openLight and closeLight set the flash mode, swap the icon, and write the state
 * ordinal and a home string to Settings.System; closeLight also releases the camera. A
 * LIGHTOUTSTATE broadcast, received while the view is attached, switches the light off the same
 * way.
 */
package cn.dradaria.zbiglauncher.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera.Parameters;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.zbiglauncher.R;
import cn.dradaria.zbiglauncher.util.CameraUtil;
import cn.dradaria.zbiglauncher.util.Log;
import cn.dradaria.zbiglauncher.util.PackageQueryUtil;
import cn.dradaria.zbiglauncher.util.PhotoScaledUtil;
import cn.dradaria.zbiglauncher.util.SharedFileUtil;
import cn.dradaria.zbiglauncher.util.TTSPlayerUtil;

public class LightView extends LinearLayout {

	/**
	 * Set to true by the first tap on a device that lists the camera-flash feature; nothing in
	 * this class sets it back to false.
	 */
	private boolean hasFlashLight = false;
	private Context mContext;

	public enum State {
		LIGHT_ON, LIGHT_OFF
	}
	
	/**
	 * Broadcast action that forces the light off; the receiver for it is registered only while the
	 * view is attached to a window.
	 */
	public static final String LIGHTOUTSTATE = "cn.dradaria.v5light";
	/**
	 * Settings.System key holding the State ordinal: 0 for LIGHT_ON, 1 for LIGHT_OFF.
	 */
	public static final String LIGHTSTATE = "lightstate";
	/**
	 * Settings.System key holding the string lightOpen or lightClose, written after each switch.
	 */
	public static final String LIGHTHOME = "lighthome";

	/**
	 * Decides what the next tap does: LIGHT_ON makes the handler close the light, LIGHT_OFF makes
	 * it open it.
	 */
	private State mState;
	private Bitmap mBitmap;
	public static final int COMPLETED = 0;

	/**
	 * Created while the view is built, so messages run on that thread's looper; WorkThread posts
	 * here so the flash changes and icon updates happen on the view's thread, not the worker.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == COMPLETED) {
				if (hasFlashLight) {
					// If any shared camera resource is still missing after WorkThread, a
					// close-all-light broadcast goes out and closeLight runs, so the result is
					// always off instead of a toggle.
					if (CameraUtil.mCamera == null || (CameraUtil.mParameter == null ) ||(CameraUtil.mSp == null ) || (CameraUtil.mClickSoundId == 0) ){
						Intent intent = new Intent("com.ztemt.v5light.close_all_light");
						mContext.sendBroadcast(intent);
						closeLight();
					}else{							
						if (mState == State.LIGHT_ON) {
							closeLight();
						} else if (mState == State.LIGHT_OFF) {
							openLight();
						}
					}
				} else {
					Toast.makeText(mContext,
							mContext.getResources().getString(R.string.hasFlashLight),
							Toast.LENGTH_SHORT).show();
					// WorkThread opened the camera anyway; with no flash to use it is let go.
					CameraUtil.closeCamera();
				}
			}
		}
	};

	public LightView(Context context) {
		super(context);
		mContext = context;
	}

	public LightView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public LightView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}
	
	/**
	 * Forces the torch off; an exception while changing the flash or icon is only printed, and the
	 * off state, the home string and the camera release still follow.
	 */
	private BroadcastReceiver mLightStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(LIGHTOUTSTATE)) {
					try {
						CameraUtil.mParameter.setFlashMode(Parameters.FLASH_MODE_OFF);
						CameraUtil.mCamera.setParameters(CameraUtil.mParameter);
						LinearLayout layout = (LinearLayout) findViewById(R.id.icon_light);
						ImageView image = (ImageView) layout.findViewById(R.id.image);
						BitmapDrawable draw = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.icon_light_close);
						Bitmap scaledBm = PhotoScaledUtil.getScaledBitmap(draw.getBitmap());
						image.setImageBitmap(scaledBm);
					} catch (Exception e) {
						e.printStackTrace();
					}
					mState = State.LIGHT_OFF;
					saveState();
					setHomeStateFromSetting(mContext,"lightClose");
					CameraUtil.closeCamera();
				}
			}
	};
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Paired with the unregister in onDetachedFromWindow; unregistering a receiver that was
		// never registered throws, so the two must stay balanced.
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(LIGHTOUTSTATE);
		mContext.registerReceiver(mLightStateReceiver, myIntentFilter);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mContext.unregisterReceiver(mLightStateReceiver);
	}

	protected void onFinishInflate() {
		super.onFinishInflate();
		LinearLayout layout = (LinearLayout) findViewById(R.id.icon_light);
		ImageView image = (ImageView) layout.findViewById(R.id.image);
		BitmapDrawable draw = (BitmapDrawable) mContext.getResources()
				.getDrawable(R.drawable.icon_light_close);
		mBitmap = PhotoScaledUtil.getScaledBitmap(draw.getBitmap());
		image.setImageBitmap(mBitmap);
		TextView textview = (TextView) layout.findViewById(R.id.text);
		textview.setText(R.string.light);

		// Example: a stored 0 gives LIGHT_ON, so the next tap closes; a missing key reads as the
		// default 1, giving LIGHT_OFF, so the next tap opens. The icon set above is the closed one
		// in both cases.
		int state = getState();

		if (1 == state) {
			mState = State.LIGHT_OFF;
		} else {
			mState = State.LIGHT_ON;
		}

		image.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				if(SharedFileUtil.getIntValue(mContext, "tts_installed", 0) == 1 && SharedFileUtil.getIntValue(mContext, "tts_launcher", 0) == 1){		
					TTSPlayerUtil.ssTtsPlay(mContext, mContext.getString(R.string.light));
				}
				PackageQueryUtil.vibrateDevice(mContext);
				// Scans every available system feature for the camera-flash name; the result can
				// only turn hasFlashLight on.
				FeatureInfo[] features = mContext.getPackageManager().getSystemAvailableFeatures();
				System.out.println("feature: " +features.length);
		        for (FeatureInfo feature : features) {
		            if (PackageManager.FEATURE_CAMERA_FLASH.equals(feature.name)) { 
		                hasFlashLight = true;
		                break;
		            }
		        }
				// The camera is opened off the click thread; the toggle itself waits for the
				// COMPLETED message.
				new WorkThread().start();
			}
		});
	}

	/**
	 * Acquires only the resources that are still missing. Sound is initialised only when both mSp
	 * is null and mClickSoundId is 0.
	 */
	private class WorkThread extends Thread {
		/**
		 * COMPLETED is posted even when a resource could not be obtained; the handler's null and
		 * zero checks decide what happens then.
		 */
		public void run() {
			Message msg = new Message();
			if (CameraUtil.mCamera == null){
				CameraUtil.getCamera();
			}
			if (CameraUtil.mParameter == null) {
				CameraUtil.getParameters();
			}
			if (CameraUtil.mSp == null && (CameraUtil.mClickSoundId == 0)) {
				CameraUtil.initSound(mContext);
			}
			msg.what = COMPLETED;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Sets torch mode and leaves the camera open so the torch stays lit, then stores LIGHT_ON (0)
	 * and lightOpen.
	 */
	private void openLight() {
	  play();
		try {
			CameraUtil.mParameter.setFlashMode(Parameters.FLASH_MODE_TORCH);
			CameraUtil.mCamera.setParameters(CameraUtil.mParameter);
			LinearLayout layout = (LinearLayout) findViewById(R.id.icon_light);
			ImageView image = (ImageView) layout.findViewById(R.id.image);
			BitmapDrawable draw = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.icon_light_open);
			Bitmap scaledBm = PhotoScaledUtil.getScaledBitmap(draw.getBitmap());
			image.setImageBitmap(scaledBm);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mState = State.LIGHT_ON;
		saveState();
		setHomeStateFromSetting(mContext,"lightOpen");
	}

	/**
	 * Works like openLight but turns the flash off and shows the closed icon, stores LIGHT_OFF (1)
	 * and lightClose, then releases the camera, so the next tap has to get it again in WorkThread.
	 */
	private void closeLight() {
    play();
		try {
			CameraUtil.mParameter.setFlashMode(Parameters.FLASH_MODE_OFF);
			CameraUtil.mCamera.setParameters(CameraUtil.mParameter);
			LinearLayout layout = (LinearLayout) findViewById(R.id.icon_light);
			ImageView image = (ImageView) layout.findViewById(R.id.image);
			BitmapDrawable draw = (BitmapDrawable) mContext.getResources()
					.getDrawable(R.drawable.icon_light_close);
			Bitmap scaledBm = PhotoScaledUtil.getScaledBitmap(draw.getBitmap());
			image.setImageBitmap(scaledBm);
		} catch (Exception e) {
		    Log.i("LightView", "exception");
			e.printStackTrace();
		}
		mState = State.LIGHT_OFF;
		saveState();
		setHomeStateFromSetting(mContext,"lightClose");
		CameraUtil.closeCamera();
	}
	
	private void saveState() {
		// Only the ordinal is stored, so reordering State would change the meaning of values
		// already saved.
		setStateFromSetting(mContext, mState.ordinal());
	}

	private int getState() {
		return getStateFromSetting(mContext);
	}
	
	/**
	 * Static and synchronized on the class so any component can read and write the same keys; an
	 * absent key reads as LIGHT_OFF's ordinal, 1.
	 */
	public static synchronized int getStateFromSetting(Context ctx) {
		int state = State.LIGHT_OFF.ordinal();
		state = Settings.System.getInt(ctx.getContentResolver(), LIGHTSTATE,
				state);
		return state;
	}

	public static synchronized void setStateFromSetting(Context ctx, int state) {
		Settings.System.putInt(ctx.getContentResolver(), LIGHTSTATE, state);
	}

	public static synchronized void setHomeStateFromSetting(Context ctx, String state) {
		Settings.System.putString(ctx.getContentResolver(), LIGHTHOME, state);
	}

	/**
	 * Called on every toggle; plays nothing while the sound pool failed to initialise.
	 */
	private void play() {
	  if (CameraUtil.mSp != null) {
	  CameraUtil.mSp.play(CameraUtil.mClickSoundId,1,1,0,0,1); 
	  }
	}
}
