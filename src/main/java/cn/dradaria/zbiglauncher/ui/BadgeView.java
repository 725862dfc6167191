/*
 * Styles itself entirely in code, so a layout needs to give it only position and size.
 */
package cn.dradaria.zbiglauncher.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The unread count badge: white bold text centred on a red rounded background. Callers set the
 * count with setText and show or hide it with setVisibility.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes are in dp. With density 2 the corners round by 24 px and the side padding is 12
        // px; vertical padding is 0.
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(12 * density);
        setBackgroundDrawable(background);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        int padding = (int) (6 * density);
        setPadding(padding, 0, padding, 0);
    }
}
