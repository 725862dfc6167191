/*
 * Keeps the soft keyboard away from a number field that still takes focus and touches. From
 * Lollipop on, the keyboard is turned off for focus, and hideSoftInput runs after every focus
 * change and every touch to close any keyboard the base class opened anyway.
 */
package cn.dradaria.zbiglauncher.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * The dial pad's number field. It takes focus and touches for the cursor and selection, but
 * never raises the soft keyboard; digits come from the dial pad's buttons.
 */
public class DigitsEditText extends EditText {

    public DigitsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setShowSoftInputOnFocus exists only from API 21, so on older versions the hiding in
        // onFocusChanged and onTouchEvent is the only guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setShowSoftInputOnFocus(false);
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        hideSoftInput();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The super call may show the keyboard, so hiding must come after it.
        boolean handled = super.onTouchEvent(event);
        hideSoftInput();
        return handled;
    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // isActive(this) limits the hide to when this view is the input method's current target,
        // so a keyboard serving another field is left open.
        if (null != imm && imm.isActive(this)) {
            imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
        }
    }
}
