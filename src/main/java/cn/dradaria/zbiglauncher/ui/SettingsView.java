/*
 * Builds the settings shortcut tile on the home screen, with a scaled icon and a label, and opens
 * SettingActivity when the icon is tapped. The tap first speaks the label when both stored TTS
 * flags equal 1, then vibrates the device.
 */
package cn.dradaria.zbiglauncher.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.zbiglauncher.R;
import cn.dradaria.zbiglauncher.util.PackageQueryUtil;
import cn.dradaria.zbiglauncher.util.PhotoScaledUtil;
import cn.dradaria.zbiglauncher.util.SharedFileUtil;
import cn.dradaria.zbiglauncher.util.TTSPlayerUtil;

public class SettingsView extends LinearLayout {
    private Context mContext;
    private Bitmap bm;

	public SettingsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        mContext = context;
	}

    public SettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public SettingsView(Context context) {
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

    /**
     * Child views exist only once inflation finishes, so the icon and label are looked up and set
     * here.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LinearLayout mSettings = (LinearLayout) findViewById(R.id.icon_setting);
        ImageView image = (ImageView) mSettings.findViewById(R.id.image);
        BitmapDrawable iconDrawable = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.icon_setting);
        // The scaled copy is kept in a field, and that copy is the one shown, not the resource
        // bitmap.
        bm = PhotoScaledUtil.getScaledBitmap(iconDrawable.getBitmap());
        image.setImageBitmap(bm);
        TextView text = (TextView) mSettings.findViewById(R.id.text);
        text.setText(R.string.settings);
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Speech needs both flags: tts_installed and tts_launcher must each equal 1.
                if ((SharedFileUtil.getIntValue(mContext, "tts_installed", 0) == 1)
                        && (SharedFileUtil.getIntValue(mContext, "tts_launcher", 0) == 1)) {
                    TTSPlayerUtil.ssTtsPlay(mContext,mContext.getString(R.string.settings));
                }
                PackageQueryUtil.vibrateDevice(mContext);
                Intent intent = new Intent();
                // An explicit package and class name are used, so the intent always targets this
                // launcher's SettingActivity.
                intent.setClassName("cn.dradaria.zbiglauncher", "cn.dradaria.zbiglauncher.ui.SettingActivity");
                mContext.startActivity(intent);
            }
        });
    }
}
