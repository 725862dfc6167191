/*
 * Builds alert dialogs from the app's own layout: Builder collects the title, icon, content and
 * buttons, and create inflates the layout, fills it and sets it as the dialog's content. The
 * content area takes either a single-choice list or a custom view, and the list wins when items
 * are set. A button without text is hidden, and the whole button panel goes when neither button
 * shows. show is create followed by Dialog.show.
 */
package cn.dradaria.zbiglauncher.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.zbiglauncher.R;

/**
 * An alert dialog in the app's own layout (R.layout.alert_dialog_default) and style
 * (R.style.My_Theme_Dialog_Alert), built with {@link Builder}.
 */
public class ZBiglauncherAlertDialog extends Dialog {

    /**
     * theme is the dialog style; Builder always passes R.style.My_Theme_Dialog_Alert.
     */
    public ZBiglauncherAlertDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * A button runs its listener, if any, and then dismisses the dialog. A single-choice row
     * checks itself and reports its index to the listener without dismissing.
     */
    public static class Builder {
        /**
         * Resolves text resource IDs when the setters are called, and is the base context for the
         * dialog create builds.
         */
        private final Context mContext;
        private CharSequence mTitle;
        /**
         * 0 means no icon; the icon view then keeps the visibility the layout gives it.
         */
        private int mIconId;
        private View mView;
        private CharSequence mPositiveText;
        private DialogInterface.OnClickListener mPositiveListener;
        private CharSequence mNegativeText;
        private DialogInterface.OnClickListener mNegativeListener;
        private CharSequence[] mItems;
        /**
         * Row checked at first; read only when mItems is set.
         */
        private int mCheckedItem;
        private DialogInterface.OnClickListener mItemListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            return setTitle(mContext.getText(titleId));
        }

        public Builder setIcon(int iconId) {
            mIconId = iconId;
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public Builder setPositiveButton(int textId,
                DialogInterface.OnClickListener listener) {
            mPositiveText = mContext.getText(textId);
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId,
                DialogInterface.OnClickListener listener) {
            mNegativeText = mContext.getText(textId);
            mNegativeListener = listener;
            return this;
        }

        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem,
                DialogInterface.OnClickListener listener) {
            mItems = items;
            mCheckedItem = checkedItem;
            mItemListener = listener;
            return this;
        }

        public ZBiglauncherAlertDialog create() {
            final ZBiglauncherAlertDialog dialog = new ZBiglauncherAlertDialog(mContext,
                    R.style.My_Theme_Dialog_Alert);
            // Inflating with the dialog's context applies the dialog theme to the layout and the
            // list, rather than the caller's theme.
            Context context = dialog.getContext();
            View layout = LayoutInflater.from(context).inflate(R.layout.alert_dialog_default,
                    null);
            ((TextView) layout.findViewById(R.id.alertTitle)).setText(mTitle);
            if (0 != mIconId) {
                ImageView icon = (ImageView) layout.findViewById(R.id.icon);
                icon.setImageResource(mIconId);
                icon.setVisibility(View.VISIBLE);
            }

            ViewGroup custom = (ViewGroup) layout.findViewById(R.id.custom);
            // Items take precedence: a custom view set together with items is never added.
            if (null != mItems) {
                ListView list = new ListView(context);
                list.setAdapter(new ArrayAdapter<CharSequence>(context,
                        R.layout.select_dialog_singlechoice, android.R.id.text1, mItems));
                list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // Marks the starting choice; after that, CHOICE_MODE_SINGLE moves the check on
                // each tap, so the listener only needs the position.
                list.setItemChecked(mCheckedItem, true);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
                        if (null != mItemListener) {
                            // The dialog is passed as the DialogInterface and the row as which,
                            // and the dialog stays open so a button can confirm the choice.
                            mItemListener.onClick(dialog, position);
                        }
                    }
                });
                custom.addView(list);
            } else if (null != mView) {
                custom.addView(mView);
            }

            // Both buttons are set up before the panel check, because setupButton hides a missing
            // button as a side effect and reports whether it shows.
            boolean hasPositive = setupButton(dialog, (Button) layout.findViewById(R.id.button1),
                    mPositiveText, mPositiveListener, DialogInterface.BUTTON_POSITIVE);
            boolean hasNegative = setupButton(dialog, (Button) layout.findViewById(R.id.button2),
                    mNegativeText, mNegativeListener, DialogInterface.BUTTON_NEGATIVE);
            // With no button text at all, for example a list-only chooser, an empty panel would
            // otherwise still take space.
            if (!hasPositive && !hasNegative) {
                layout.findViewById(R.id.buttonPanel).setVisibility(View.GONE);
            }

            // The layout is complete before it is set, so nothing is added once the dialog holds
            // it.
            dialog.setContentView(layout);
            return dialog;
        }

        public ZBiglauncherAlertDialog show() {
            ZBiglauncherAlertDialog dialog = create();
            dialog.show();
            return dialog;
        }

        /** Hides the button when it has no text; returns whether it shows. */
        private static boolean setupButton(final ZBiglauncherAlertDialog dialog, Button button,
                CharSequence text, final DialogInterface.OnClickListener listener,
                final int which) {
            // Text is null only when the matching setter was never called.
            if (null == text) {
                button.setVisibility(View.GONE);
                return false;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener) {
                        listener.onClick(dialog, which);
                    }
                    // Dismiss runs after the listener, and also when there is no listener, so
                    // every visible button closes the dialog.
                    dialog.dismiss();
                }
            });
            return true;
        }
    }
}
