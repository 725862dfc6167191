/*
 * Row layout that makes a list row Checkable by passing checked state, toggling and checks to its
 * child CheckBox; it also sets the row's icon and app name. The child views are looked up in
 * onFinishInflate, so every setter works only after inflation from XML, the only path the single
 * two-argument constructor supports.
 */
package cn.dradaria.zbiglauncher.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.zbiglauncher.R;

public class CheckedRelativeLayout extends RelativeLayout implements Checkable {
	private CheckBox mCheckBox;
	private ImageView mIcon;
	private TextView mAppName;

	public CheckedRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// findViewById returns this view itself when its id is checkedLayout, otherwise a
		// descendant with that id.
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.checkedLayout);
		mCheckBox = (CheckBox) layout.findViewById(R.id.AppCheck);
		mIcon = (ImageView) layout.findViewById(R.id.appIcon);
		mAppName = (TextView) layout.findViewById(R.id.tvAppName);
	}

	public void setImage(Drawable d) {
		mIcon.setImageDrawable(d);

	}

	public void setAppName(String name) {
		mAppName.setText(name);
	}

	@Override
	public boolean isChecked() {
		return mCheckBox.isChecked();
	}

	@Override
	public void setChecked(boolean check) {
		mCheckBox.setChecked(check);

	}

	@Override
	public void toggle() {
		mCheckBox.toggle();

	}

}
