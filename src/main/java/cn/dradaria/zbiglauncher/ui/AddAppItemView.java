/*
 * Turns a list cell into an "add app" button: once inflated it shows a scaled add icon and label,
 * and a tap on the icon vibrates and opens AppPickActivity. While the cell is attached to a window
 * it holds a broadcast receiver for one action and forwards each matching intent to the
 * OnPreviewClickListener, so the receiver's lifetime follows attach and detach. setWrapper only
 * restyles the background through BackgroundSelectedUtil, and it needs onFinishInflate to have run
 * first because it uses itemView.
 */
package cn.dradaria.zbiglauncher.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.zbiglauncher.R;
import cn.dradaria.zbiglauncher.model.ViewWrapper;
import cn.dradaria.zbiglauncher.util.BackgroundSelectedUtil;
import cn.dradaria.zbiglauncher.util.PackageQueryUtil;
import cn.dradaria.zbiglauncher.util.PhotoScaledUtil;

public class AddAppItemView extends LinearLayout {

	private Bitmap bm;
	private OnPreviewClickListener listener;
	private Context mContext;
	private AddAppItemView itemView;
	private ImageView image;
	/**
	 * Non-null exactly while a receiver is registered; onDetachedFromWindow checks it to decide
	 * whether there is anything to unregister.
	 */
	private MyBroadcastReceiver mReceiver = null;

	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context mContext, Intent intent) {

			if (intent.getAction().equals("com.ztemt.list_appinfo")) {
				// Broadcasts that arrive before setPreviewClickListener is called are dropped.
				if (listener != null) {
					listener.onAddedClick(intent);
				}
			}
		}
	}

	public AddAppItemView(Context context) {
		super(context);
		mContext = context;
	}

	public AddAppItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

	}

	public AddAppItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Paired with the unregister in onDetachedFromWindow; each attach creates and registers a
		// fresh receiver.
		registerBroadReceiver();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mReceiver != null) {
			this.mContext.unregisterReceiver(mReceiver);
			// Cleared so that a second detach does not try to unregister the same receiver again.
			mReceiver = null;
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The child views exist only after inflation finishes, so they are looked up here rather
		// than in the constructors.
		itemView = (AddAppItemView) findViewById(R.id.parent);
		image = (ImageView) itemView.findViewById(R.id.image);
		BitmapDrawable drawable = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.icon_add);
		bm = PhotoScaledUtil.getScaledBitmap(drawable.getBitmap());
		image.setImageBitmap(bm);
		TextView text = (TextView) itemView.findViewById(R.id.text);
		text.setText(R.string.add_app);
		image.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				PackageQueryUtil.vibrateDevice(mContext);
				Intent intent = new Intent(mContext, AppPickActivity.class);
				mContext.startActivity(intent);
			}
		});
	}

	public void setPreviewClickListener(OnPreviewClickListener listener) {
		this.listener = listener;
	}

	interface OnPreviewClickListener {
		void onAddedClick(Intent mIntent);
	}

	private void registerBroadReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ztemt.list_appinfo");
		mReceiver = new MyBroadcastReceiver();
		// The filter accepts only the single action string that onReceive checks again.
		mContext.registerReceiver(mReceiver, intentFilter);

	}

	public void setWrapper(ViewWrapper wrapper) {
		BackgroundSelectedUtil.setBackground(mContext, itemView, wrapper);
	}
}
