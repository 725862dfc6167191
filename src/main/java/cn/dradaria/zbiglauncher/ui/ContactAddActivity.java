package cn.dradaria.zbiglauncher.ui;

import android.app.Activity;

// Empty until its issue writes it.
public class ContactAddActivity extends Activity {
}
