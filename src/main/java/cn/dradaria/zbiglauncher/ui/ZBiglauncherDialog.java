/*
 * A plain Dialog that takes its theme as given; the caller supplies the content, and all behaviour
 * comes from Dialog.
 */
package cn.dradaria.zbiglauncher.ui;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog whose content the caller sets with setContentView; the theme is normally
 * R.style.MyDialogStyle.
 */
public class ZBiglauncherDialog extends Dialog {

    public ZBiglauncherDialog(Context context, int theme) {
        super(context, theme);
    }
}
