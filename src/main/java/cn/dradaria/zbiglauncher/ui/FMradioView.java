/*
 * A LinearLayout that, once inflated, fills its child icon_fmradio with a scaled radio icon and
 * label and makes the icon launch an FM radio app. On a click, PackageQueryUtil looks up a
 * component for "fmradio"; if none is found, a toast is shown instead. When the "tts_installed"
 * and "tts_launcher" shared values are both 1, the label is spoken first. The device then vibrates
 * and the component is started in a new task.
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

public class FMradioView extends LinearLayout {

	private Context mContext;
	private Bitmap bm;
	public FMradioView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}
	
	public FMradioView(Context context,AttributeSet attrs){
		super(context, attrs);
		this.mContext = context;
	}
	
	public FMradioView(Context context){
		super(context);
		this.mContext = context;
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
		// The child views exist only after inflation, so the icon setup is done here rather than
		// in a constructor.
		LinearLayout mFmRadio = (LinearLayout)findViewById(R.id.icon_fmradio);
		ImageView imageview = (ImageView) mFmRadio.findViewById(R.id.image);
		BitmapDrawable dr = (BitmapDrawable)mContext.getResources().getDrawable(R.drawable.icon_radio);
		// The scaled copy is kept in bm so the ImageView shows the resized bitmap rather than the
		// raw resource.
		bm = PhotoScaledUtil.getScaledBitmap(dr.getBitmap()); 
		imageview.setImageBitmap(bm);
		TextView textview = (TextView) mFmRadio.findViewById(R.id.text);
		textview.setText(R.string.fmradio);
		
		imageview.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ComponentName componentName= PackageQueryUtil.queryPackage(mContext,"fmradio");
				if (componentName != null) {
					// Both flags default to 0, so speech happens only when both have been stored
					// as 1.
					int tts_state = SharedFileUtil.getIntValue(mContext, "tts_installed", 0);
					if (tts_state == 1) {
						int voice_state = SharedFileUtil.getIntValue(mContext, "tts_launcher", 0);
						if (voice_state == 1) {
							TTSPlayerUtil.ssTtsPlay(mContext,mContext.getString(R.string.fmradio));
						}
					}
					PackageQueryUtil.vibrateDevice(mContext);
					
					Intent intent = new Intent();
					intent.setComponent(componentName);
			        // NEW_TASK is set because mContext may not be an Activity.
			        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}else{
					Toast.makeText(mContext, R.string.app_not_exist,Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
