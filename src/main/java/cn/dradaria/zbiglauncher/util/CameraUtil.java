/*
 * Shares one Camera, its Parameters and a click-sound SoundPool across the app through static
 * fields. getCamera opens the camera lazily, and getParameters reads from it only once a camera is
 * open. closeCamera releases the camera, so the next getCamera opens it again.
 */
package cn.dradaria.zbiglauncher.util;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;

import cn.dradaria.zbiglauncher.R;

public class CameraUtil { 
    public static Camera mCamera = null;
    public static Camera.Parameters mParameter = null;
    public static SoundPool mSp = null;
    public static int mClickSoundId = 0;
    
    public static Camera getCamera() {
        if (mCamera == null) {
            try {
                Log.i("biglauncher--light","getCamera");
                // If opening fails, the field stays null and the next call tries to open again.
                mCamera = Camera.open();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        return mCamera;
    }
    
    public static Camera.Parameters getParameters() {
        // Cached after the first read; returns null while no camera is open.
        if (mParameter == null && null != mCamera) {
            try {
               mParameter= mCamera.getParameters();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        return mParameter;
    }
    
    public static void initSound(Context context) { 
        if (mSp == null) {
            // Allows up to 100 streams at once on the system audio stream.
            mSp = new SoundPool(100,AudioManager.STREAM_SYSTEM,5);  
        }
        
        // A value of 0 means the sound is not loaded yet, so the click sound is loaded only once
        // while the id stays set.
        if (mClickSoundId == 0 && mSp != null) {
           mClickSoundId = mSp.load(context, R.raw.key_click, 1);  
        }
    }
    
    public static void closeCamera() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }
}
