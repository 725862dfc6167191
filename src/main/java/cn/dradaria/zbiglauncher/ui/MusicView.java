/*
 * Launcher tile that shows the music icon and label and opens a music player when its image is
 * tapped. A tap may speak the label through TTS and vibrates the device. It then tries to start a
 * fixed music component, and if that throws it falls back to whatever component PackageQueryUtil
 * finds for "music". If neither can be launched, a toast says the app does not exist.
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

public class MusicView extends LinearLayout {

	private Context mContext;
	private Bitmap bm;

	public MusicView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public MusicView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public MusicView(Context context) {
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
	
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The inflated layout must contain a child with id icon_music that holds the image and
		// text views; without it the lookups below fail during inflation.
		LinearLayout layout = (LinearLayout) findViewById(R.id.icon_music);
		ImageView image = (ImageView) layout.findViewById(R.id.image);
		BitmapDrawable draw = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.icon_music);
		bm = PhotoScaledUtil.getScaledBitmap(draw.getBitmap());
		image.setImageBitmap(bm);
		TextView textview = (TextView) layout.findViewById(R.id.text);
		textview.setText(R.string.music);
		image.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {

				// The label is spoken only when both stored flags are 1; either flag missing
				// counts as 0 and keeps the tile silent.
				if(SharedFileUtil.getIntValue(mContext, "tts_installed", 0) == 1 && SharedFileUtil.getIntValue(mContext, "tts_launcher", 0) == 1){		
					TTSPlayerUtil.ssTtsPlay(mContext, mContext.getString(R.string.music));
				}
				PackageQueryUtil.vibrateDevice(mContext);
				ComponentName componentName = null;
				// Starting a component that is not installed throws, which sends control to the
				// catch block and its lookup by keyword.
				try {
					componentName = new ComponentName("cn.dradaria.music.preset", "cn.dradaria.music.MainActivity");
					Intent intent = new Intent();
					intent.setComponent(componentName);
					// FLAG_ACTIVITY_NEW_TASK lets the launch work when mContext is not an
					// Activity, where a start without it throws.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				} catch (Exception e) {
					// A null result from the lookup means no match, so the user gets a toast
					// instead of a launch.
					componentName = PackageQueryUtil.queryPackage(mContext, "music");
					if(componentName != null) {
						Intent intent = new Intent();
						intent.setComponent(componentName);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent);
					} else {
						Toast.makeText(mContext, R.string.app_not_exist,Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}
}
