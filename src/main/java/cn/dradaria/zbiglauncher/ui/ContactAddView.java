/*
 * A launcher tile that, once inflated, shows the add-contact icon passed through PhotoScaledUtil
 * and a two-part label. Tapping the icon may speak that label, then vibrates the device and opens
 * FavoriteContactActivity. Speech depends on two shared-preference flags read on every tap.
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

public class ContactAddView extends LinearLayout{

	private Context mContext;
	private Bitmap bm;
	public static final String ACTION_BROADCAST = "com.nubia.zbiglauncher";
	public ContactAddView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}
	
	public ContactAddView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	public ContactAddView(Context context) {
		super(context);
		mContext = context;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// findViewById also matches this view itself, so the layout must give this view, or a
		// ContactAddView inside it, the icon_contact id; otherwise the cast or the calls below
		// fail.
		ContactAddView layout = (ContactAddView) findViewById(R.id.icon_contact);
		ImageView image = (ImageView) layout.findViewById(R.id.image);
        BitmapDrawable mDrawable = (BitmapDrawable)mContext.getResources().getDrawable(R.drawable.icon_addcontacts);
		bm = PhotoScaledUtil.getScaledBitmap(mDrawable.getBitmap());
		image.setImageBitmap(bm);
		TextView text = (TextView)layout.findViewById(R.id.text);
		// The two strings are joined with no separator, and the same joined text is spoken on tap.
		text.setText(mContext.getResources().getString(R.string.add_contact) + mContext.getResources().getString(R.string.add_contact2));
		image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both flags default to 0 when unset, so speech happens only when each is exactly
				// 1; vibration and the launch below run either way.
				if(SharedFileUtil.getIntValue(mContext, "tts_installed", 0) == 1){
					if(SharedFileUtil.getIntValue(mContext, "tts_launcher", 0) == 1){
						TTSPlayerUtil.ssTtsPlay(mContext, mContext.getString(R.string.add_contact) + mContext.getResources().getString(R.string.add_contact2));
					}
				}
				PackageQueryUtil.vibrateDevice(mContext);
				final Intent intent = new Intent(mContext, FavoriteContactActivity.class);
				mContext.startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
}
