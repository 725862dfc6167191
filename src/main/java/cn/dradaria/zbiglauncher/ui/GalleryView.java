package cn.dradaria.zbiglauncher.ui;

import android.content.ActivityNotFoundException;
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

public class GalleryView extends LinearLayout {
	/**
	 * Keeps the scaled bitmap that is shown in the icon.
	 */
	private Bitmap bm;
	private Context mContext;

	public GalleryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Every constructor stores the context because both onFinishInflate and the click handler
		// need it.
		mContext = context;
	}

	public GalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public GalleryView(Context context) {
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
		// Child views exist only after inflation finishes, so the lookups belong here and not in
		// the constructors; icon_gallery must be a LinearLayout.
		LinearLayout galleryLayout = ((LinearLayout) findViewById(R.id.icon_gallery));
		ImageView GalleryImage = (ImageView) galleryLayout.findViewById(R.id.image);
		BitmapDrawable drawable = (BitmapDrawable) mContext.getResources().getDrawable(
				R.drawable.icon_gallery);
		bm = PhotoScaledUtil.getScaledBitmap(drawable.getBitmap());
		GalleryImage.setImageBitmap(bm);
		((TextView) galleryLayout.findViewById(R.id.text)).setText(R.string.gallery);
		GalleryImage.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Both flags default to 0, so speech happens only when each has been set to 1.
				if (SharedFileUtil.getIntValue(mContext,
						"tts_installed", 0) == 1
						&& SharedFileUtil.getIntValue(mContext,
								"tts_launcher", 0) == 1) {
				    TTSPlayerUtil.ssTtsPlay(mContext, mContext.getString(R.string.gallery));				
				}
				PackageQueryUtil.vibrateDevice(mContext);
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				// A view's context need not be an Activity, and starting an activity from a
				// non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setType("image/*");
				// With no app for photos installed, startActivity throws and app_not_exist shows.
				try {
					mContext.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(mContext, R.string.app_not_exist, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

}
