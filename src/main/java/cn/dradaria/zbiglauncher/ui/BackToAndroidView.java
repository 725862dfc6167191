/*
 * Custom layout for the launcher tile that leaves the launcher. Once inflated, it fills its child
 * tile with a scaled icon and a label. A tap may speak the label, then vibrates and ends the app's
 * own process. Speech plays only when the stored flags tts_installed and tts_launcher are both 1.
 * Setup waits for onFinishInflate, so the layout must contain icon_backtoandroid with image and
 * text children.
 */
package cn.dradaria.zbiglauncher.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.zbiglauncher.R;
import cn.dradaria.zbiglauncher.util.CameraUtil;
import cn.dradaria.zbiglauncher.util.PackageQueryUtil;
import cn.dradaria.zbiglauncher.util.PhotoScaledUtil;
import cn.dradaria.zbiglauncher.util.SharedFileUtil;
import cn.dradaria.zbiglauncher.util.TTSPlayerUtil;

public class BackToAndroidView extends LinearLayout {
    private Context mContext;
    /**
     * Holds the scaled bitmap shown in the tile.
     */
    private Bitmap bm;

    public BackToAndroidView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public BackToAndroidView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public BackToAndroidView(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        LinearLayout backToAndroidView = (LinearLayout) findViewById(R.id.icon_backtoandroid);
        ImageView image = (ImageView) backToAndroidView
                .findViewById(R.id.image);
        BitmapDrawable draw = (BitmapDrawable) mContext.getResources()
                .getDrawable(R.drawable.icon_main_back);
        bm = PhotoScaledUtil.getScaledBitmap(draw.getBitmap());
        image.setImageBitmap(bm);
        TextView appName = (TextView) backToAndroidView
                .findViewById(R.id.text);
        appName.setText(R.string.back_to_android);

        backToAndroidView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SharedFileUtil.getIntValue(mContext, "tts_installed",0) == 1) {
                    if (SharedFileUtil.getIntValue(mContext,
                            "tts_launcher",0) == 1) {
                        TTSPlayerUtil.ssTtsPlay(mContext,
                                mContext.getString(R.string.back_to_android));
                    }
                }
                PackageQueryUtil.vibrateDevice(mContext);
                // Called last because it ends the process.
                backToAndroid();
            }
        });
    };

    private void backToAndroid() {
        // The stored state is written and the camera closed before the kill, since nothing in this
        // process runs after killProcess.
        LightView.setStateFromSetting(mContext, 1);
        LightView.setHomeStateFromSetting(mContext, "lightClose");
        CameraUtil.closeCamera();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
