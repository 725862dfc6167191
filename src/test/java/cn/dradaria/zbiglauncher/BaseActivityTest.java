/*
 * Robolectric tests for the behaviour every screen gets from BaseActivity: applying the stored
 * font-size theme, the reload that finishes a screen and starts it again, and how the app's alert
 * dialog handles its buttons and single-choice list. Each test builds a fresh TestActivity through
 * the full Robolectric lifecycle. The first test depends on the font_size_theme preference being
 * written before the activity is created.
 */
package cn.dradaria.zbiglauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.dradaria.zbiglauncher.ui.ZBiglauncherAlertDialog;
import cn.dradaria.zbiglauncher.util.SharedFileUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** A screen with nothing of its own, so only BaseActivity's behaviour shows. */
    public static class TestActivity extends BaseActivity {
    }

    @Test
    public void appliesStoredThemeAndReloads() {
        // The preference is written before the activity is built, so it is already stored when
        // setup takes the screen through creation.
        SharedFileUtil.putIntValue(RuntimeEnvironment.getApplication(), "font_size_theme",
                R.style.veryLargeTextSizeTheme);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();

        TypedValue value = new TypedValue();
        // resolveAttribute returns false when the theme does not define the attribute, so this
        // fails if no font-size theme was applied; the next check compares the resolved value to
        // the very-large dimension within 0.01.
        assertTrue(activity.getTheme().resolveAttribute(R.attr.veryLargeTextSize, value, true));
        assertEquals(activity.getResources().getDimension(R.dimen.very_large_veryLarge_textSize),
                value.getDimension(activity.getResources().getDisplayMetrics()), 0.01f);

        // A reload should leave this instance finishing and start a new one of the same class,
        // which the next started intent's component shows.
        activity.reload();
        assertTrue(activity.isFinishing());
        Intent restarted = shadowOf(activity).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), restarted.getComponent().getClassName());
    }

    @Test
    public void alertDialogButtonsAndChoices() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        List<Integer> clicks = new ArrayList<Integer>();
        // Records the which code of every callback, so both the order and the number of clicks can
        // be checked; all three dialogs share this list.
        DialogInterface.OnClickListener listener = (dialog, which) -> clicks.add(which);

        ZBiglauncherAlertDialog dialog = new ZBiglauncherAlertDialog.Builder(activity)
                .setTitle("title").setPositiveButton(R.string.accept, listener)
                .setNegativeButton(R.string.canceled, null).show();
        // button1 is the positive button: one click reports BUTTON_POSITIVE and dismisses the
        // dialog.
        dialog.findViewById(R.id.button1).performClick();
        assertEquals(Arrays.asList(DialogInterface.BUTTON_POSITIVE), clicks);
        assertFalse(dialog.isShowing());

        dialog = new ZBiglauncherAlertDialog.Builder(activity).setTitle("title")
                .setPositiveButton(R.string.accept, listener)
                .setNegativeButton(R.string.canceled, null).show();
        // button2 has a null listener, so nothing is added (the size stays 1), yet the dialog is
        // still dismissed.
        dialog.findViewById(R.id.button2).performClick();
        assertEquals(1, clicks.size());
        assertFalse(dialog.isShowing());

        dialog = new ZBiglauncherAlertDialog.Builder(activity).setTitle(R.string.accept)
                .setSingleChoiceItems(new CharSequence[] { "a", "b", "c" }, 1, listener).show();
        // The choice list is expected to be the first child of the custom container.
        ListView list = (ListView) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
        assertEquals(1, list.getCheckedItemPosition());
        // Clicking position 2 appends 2 after the earlier BUTTON_POSITIVE and moves the check from
        // the initial item 1 to item 2.
        list.performItemClick(null, 2, 2);
        assertEquals(Arrays.asList(DialogInterface.BUTTON_POSITIVE, 2), clicks);
        assertEquals(2, list.getCheckedItemPosition());
    }
}
