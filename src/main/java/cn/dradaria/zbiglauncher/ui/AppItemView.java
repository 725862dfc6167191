/*
 * Displays one launcher cell for an app held in a ViewWrapper: setWrapper fills in the icon and
 * title, a tap may speak the title and then launches the app, and a long press asks for
 * confirmation before passing the cell to the OnDeleteClickListener. The tap handler chooses how
 * to launch by inspecting the wrapped intent. When its own rebuild of the component fails, it
 * falls back to firing the stored intent as it is. onFinishInflate must run before setWrapper,
 * which writes into the image and text views found there.
 */
package cn.dradaria.zbiglauncher.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.zbiglauncher.R;
import cn.dradaria.zbiglauncher.model.ViewWrapper;
import cn.dradaria.zbiglauncher.util.PackageQueryUtil;
import cn.dradaria.zbiglauncher.util.SharedFileUtil;
import cn.dradaria.zbiglauncher.util.TTSPlayerUtil;

public class AppItemView extends LinearLayout {

	private ViewWrapper wrapper;
	private ImageView image;
	private TextView tv;
	private AppItemView itemView;
	private Context mContext;
	private ZBiglauncherAlertDialog dialog;
	private OnDeleteClickListener listener;

	public AppItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public AppItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AppItemView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		// Starts with an empty wrapper, so the click handlers never see a null wrapper before
		// setWrapper is called.
		wrapper = new ViewWrapper();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Dismissing the delete dialog on detach keeps it from outliving the cell's window.
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		itemView = (AppItemView) findViewById(R.id.parent);
		image = (ImageView) itemView.findViewById(R.id.image);
		tv = (TextView) itemView.findViewById(R.id.text);

		image.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Speech needs both preference flags set to 1, one for the installed speech engine
				// and one for launcher speech; missing keys default to 0.
				if (SharedFileUtil.getIntValue(mContext, "tts_installed", 0) == 1 && SharedFileUtil.getIntValue(mContext, "tts_launcher", 0) == 1) {
					TTSPlayerUtil.ssTtsPlay(mContext, wrapper.title);
				}
				PackageQueryUtil.vibrateDevice(mContext);

				// An intent whose string form contains "Gallery" is replaced by a generic
				// ACTION_VIEW for images, and the system chooses the viewer.
				if (wrapper.intent != null && wrapper.intent.toString().contains("Gallery")) {
					Intent mIntent = new Intent();
					mIntent.setAction(android.content.Intent.ACTION_VIEW);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					mIntent.setType("image/*");

					mContext.startActivity(mIntent);
				} else if (wrapper.intent != null && wrapper.intent.toString().contains("cn.dradaria.calendar2.preset")) {
					String comp = "cn.dradaria.calendar2.preset";
					ComponentName mComponentName = new ComponentName(comp, "cn.dradaria.calendar2.AllInOneActivity");
					final Intent calendarIntent = new Intent();
					calendarIntent.setComponent(mComponentName);
					mContext.startActivity(calendarIntent);
				} else if (wrapper.intent != null) {

					try {
						// Rebuild the component from the "component=pkg/cls;end" part of the intent URI
						String mStr = wrapper.intent.toUri(0);

						// Worked example: for a URI ending in "component=com.example/.Main;end",
						// p+10 skips "component=" and b-1 drops the semicolon, giving
						// "com.example/.Main". The leading dot then makes the class
						// "com.example.Main". If a part is missing, indexOf returns -1 and the
						// substring call or details[1] throws, which drops into the fallback
						// below.
						int p = mStr.indexOf("component");
						int b = mStr.indexOf("end");
						String mt = mStr.substring(p + 10, b - 1);
						String[] details = mt.split("/");
						String comp = details[0];
						String cls = details[1].startsWith(".") ? comp + details[1] : details[1];

						ComponentName mComponentName = new ComponentName(comp, cls);
						Intent mIntent = new Intent();
						mIntent.setComponent(mComponentName);
						// NEW_TASK allows the launch from a context that is not an activity.
						mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(mIntent);
					} catch (Exception nfe) {
						try {
							// Fallback: launch the stored intent itself; setFlags changes the
							// wrapper's own intent object. If this also fails, the app is reported
							// as not existing.
							Intent mIntent = wrapper.intent;
							mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(mIntent);
						} catch (Exception nbulaEx) {
							Toast.makeText(mContext, R.string.app_not_exist, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		});

		image.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				dialog = new ZBiglauncherAlertDialog.Builder(mContext).setTitle(R.string.app_add_del)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(R.string.app_add_pos, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface d, int which) {
								// listener is called without a null check, so
								// setDeleteClickListener must be called before a delete can be
								// confirmed.
								listener.onDeleteClick(AppItemView.this);
							}
						}).setNegativeButton(R.string.app_add_quit, null).show();
				// Returning true consumes the long press, so the ordinary click does not also
				// fire.
				return true;
			}
		});
	}

	public void setDeleteClickListener(OnDeleteClickListener listener) {
		this.listener = listener;
	}

	interface OnDeleteClickListener {
		void onDeleteClick(View v);
	}

	public void setWrapper(ViewWrapper wrapper) {
		// wrapper must not be null. Its title is optional, and a null title leaves the previous
		// text in place.
		this.wrapper = wrapper;
		image.setImageBitmap(wrapper.getBitmap());

		if (wrapper.title != null) {
			tv.setText(wrapper.title);
		}
	}

	public ViewWrapper getWrapper() {
		return wrapper;
	}

}
