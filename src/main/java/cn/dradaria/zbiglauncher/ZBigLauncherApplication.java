/*
 * Holds the process-wide LauncherModel singleton and attaches a launcher activity to it as the
 * model's callbacks target. The two static workspace size fields are plain shared values.
 */
package cn.dradaria.zbiglauncher;

import android.app.Application;

import cn.dradaria.zbiglauncher.model.LauncherModel;
import cn.dradaria.zbiglauncher.ui.ScreenSlideActivity;

public class ZBigLauncherApplication extends Application {
    public static int WORKSPACE_WIDTH;
    public static int WORKSPACE_HEIGHT;
    private LauncherModel mLauncherModel;

    @Override
    public void onCreate() {
        super.onCreate();
        mLauncherModel = LauncherModel.getInstance();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Registers the activity as the model's callbacks and returns the model, so the caller can
     * start loading next.
     */
    public LauncherModel setLauncher(ScreenSlideActivity launcher) {
        mLauncherModel.setCallbacks(launcher);
        return mLauncherModel;
    }

}
