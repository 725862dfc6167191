/*
 * Custom layout for the launcher's camera tile. Once inflated, it sets a scaled camera icon and a
 * label on its child tile. A tap on the icon opens the camera app that PackageQueryUtil finds.
 * When a component is found, speech (only if tts_installed and tts_launcher are both 1) and
 * vibration come before the launch; otherwise only an app_not_exist toast is shown. The child
 * views exist only after inflation, so setup waits for onFinishInflate.
 */
package cn.dradaria.zbiglauncher.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.zbiglauncher.R;
import cn.dradaria.zbiglauncher.util.PackageQueryUtil;
import cn.dradaria.zbiglauncher.util.PhotoScaledUtil;
import cn.dradaria.zbiglauncher.util.SharedFileUtil;
import cn.dradaria.zbiglauncher.util.TTSPlayerUtil;

public class CameraView extends LinearLayout {
    private Context mContext;
    /**
     * Holds the scaled bitmap shown in the tile.
     */
    private Bitmap bm;

    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public CameraView(Context context) {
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

        LinearLayout cameraView = (LinearLayout) findViewById(R.id.icon_camera);
        ImageView image = (ImageView) cameraView.findViewById(R.id.image);
        BitmapDrawable draw = (BitmapDrawable) mContext.getResources()
                .getDrawable(R.drawable.icon_camera);
        bm = PhotoScaledUtil.getScaledBitmap(draw.getBitmap());
        image.setImageBitmap(bm);
        TextView appName = (TextView) cameraView.findViewById(R.id.text);
        appName.setText(R.string.camera);

        // The listener is on the image only, so taps on the label start nothing.
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ComponentName componentName = PackageQueryUtil.queryPackage(
                        mContext, "camera");
                if (null != componentName) {
                    if (SharedFileUtil.getIntValue(mContext,
                            "tts_installed",0) == 1) {
                        if (SharedFileUtil.getIntValue(mContext,
                                "tts_launcher",0) == 1) {
                            TTSPlayerUtil.ssTtsPlay(mContext,
                                    mContext.getString(R.string.camera));
                        }
                    }
                    PackageQueryUtil.vibrateDevice(mContext);
                    Intent cameraIntent = new Intent();
                    cameraIntent.setComponent(componentName);
                    // NEW_TASK is needed because mContext may not be an Activity, and starting an
                    // activity from a non-Activity context requires that flag.
                    cameraIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(cameraIntent);
                } else {
                    Toast.makeText(mContext, R.string.app_not_exist,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    };
}
