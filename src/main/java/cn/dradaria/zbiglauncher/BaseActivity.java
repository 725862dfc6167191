/*
 * Gives each settings and contact screen the text size theme stored in shared preferences before
 * its layout inflates, and keeps the screen listed in ExitApplication from onCreate until
 * onDestroy.
 */
package cn.dradaria.zbiglauncher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.dradaria.zbiglauncher.util.SharedFileUtil;

/**
 * Base of the settings and contact screens. It applies the text size theme stored under
 * "font_size_theme" and registers the screen with ExitApplication. It sets no content, so
 * subclasses may still call requestWindowFeature after super.onCreate.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must precede the subclass's setContentView so its layout inflates with the chosen
        // text sizes.
        setTheme(SharedFileUtil.getIntValue(this, "font_size_theme",
                R.style.normalTextSizeTheme));
        super.onCreate(savedInstanceState);
        // Registered only after super.onCreate has run; onDestroy removes it again, so the list
        // holds screens between those two calls.
        ExitApplication.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ExitApplication.remove(this);
    }

    /**
     * Restarts this screen with the same intent, so a newly stored theme shows. The transition
     * overrides and NO_ANIMATION hide the close and reopen.
     */
    public void reload() {
        Intent intent = getIntent();
        // Called both before and after finish so that neither the closing screen nor the reopening
        // one animates.
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        // The same intent, extras included, runs onCreate again, and onCreate reads the stored
        // theme anew.
        startActivity(intent);
    }
}
