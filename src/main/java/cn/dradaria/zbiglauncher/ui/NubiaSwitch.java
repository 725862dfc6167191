/*
 * A two-state button whose label is kept in step with its checked state by overriding setChecked.
 * Every path that changes the state, including a tap through CompoundButton's toggle, goes through
 * that override.
 */
package cn.dradaria.zbiglauncher.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;

import cn.dradaria.zbiglauncher.R;

/**
 * An on/off switch. Its background (R.drawable.nubia_res_switch_bg) follows the checked state and
 * its text reads ON or OFF. A tap toggles it; setChecked and toggle fire the
 * OnCheckedChangeListener, as in any CompoundButton.
 */
public class NubiaSwitch extends CompoundButton {

    public NubiaSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // CompoundButton without a default style is not clickable; the switch is, unless the
        // layout says otherwise.
        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[] { android.R.attr.clickable });
        // Index 0 is the only attribute requested; the default true applies when the layout does
        // not set clickable.
        setClickable(a.getBoolean(0, true));
        a.recycle();
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundResource(R.drawable.nubia_res_switch_bg);
        // Re-applying the current state makes the ON or OFF label match it once construction is
        // done.
        setChecked(isChecked());
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        setText(checked ? R.string.nubia_res_capital_on : R.string.nubia_res_capital_off);
    }
}
