/*
 * Runs a dial pad screen. Each key click vibrates and copies the field text into strphoneNum, then
 * either posts the key's character to mHandler or starts a call or message screen. mHandler is the
 * only code that changes the field in response to keys. It reloads sb from the field on every
 * message, so hand-typed text is kept. The message path looks up a contact name for the number,
 * passes it to NewMessageActivity, and finishes this screen.
 */
package cn.dradaria.zbiglauncher.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.zbiglauncher.R;
import cn.dradaria.zbiglauncher.util.PackageQueryUtil;

@SuppressLint("HandlerLeak")
public class PhoneDialActivity extends Activity {
	private EditText inputNumber;
	private TextView digit1;
	private TextView digit2;
	private TextView digit3;
	private TextView digit4;
	private TextView digit5;
	private TextView digit6;
	private TextView digit7;
	private TextView digit8;
	private TextView digit9;
	private TextView digit0;
	private TextView digit_xing;
	private TextView digit_message;
	private TextView digit_jing;
	private View digit_delete;
	private TextView digit_addcontact;
	private LinearLayout call;
	/**
	 * Scratch copy of the field text, rebuilt from the field at the start of every handled
	 * message, so its value between messages is never relied on.
	 */
	private StringBuffer sb = new StringBuffer("");
	/**
	 * Field text captured at the start of each click, before that click's own edit is applied;
	 * call() and sendMessage() read only this copy.
	 */
	private String strphoneNum;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before setContentView, otherwise the framework
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_dial_layout);
		initView();
	}

	private void initView() {
		inputNumber = (EditText) findViewById(R.id.phoneNum);
		call = (LinearLayout) findViewById(R.id.call);
		digit1 = (TextView) findViewById(R.id.digit1);
		digit2 = (TextView) findViewById(R.id.digit2);
		digit3 = (TextView) findViewById(R.id.digit3);
		digit4 = (TextView) findViewById(R.id.digit4);
		digit5 = (TextView) findViewById(R.id.digit5);
		digit6 = (TextView) findViewById(R.id.digit6);
		digit7 = (TextView) findViewById(R.id.digit7);
		digit8 = (TextView) findViewById(R.id.digit8);
		digit9 = (TextView) findViewById(R.id.digit9);
		digit0 = (TextView) findViewById(R.id.digit0);
		digit_xing = (TextView) findViewById(R.id.xing);
		digit_message = (TextView) findViewById(R.id.message);
		digit_jing = (TextView) findViewById(R.id.jing);
		digit_delete = findViewById(R.id.delete);

		// One listener instance serves every key and tells them apart by view id.
		ActionListener listener = new ActionListener();
		call.setOnClickListener(listener);
		digit1.setOnClickListener(listener);
		digit2.setOnClickListener(listener);
		digit3.setOnClickListener(listener);
		digit4.setOnClickListener(listener);
		digit5.setOnClickListener(listener);
		digit6.setOnClickListener(listener);
		digit7.setOnClickListener(listener);
		digit8.setOnClickListener(listener);
		digit9.setOnClickListener(listener);
		digit0.setOnClickListener(listener);
		digit_xing.setOnClickListener(listener);
		// The dial pad layout has no message key, so digit_message may be null here
		if (digit_message != null) {
			digit_message.setOnClickListener(listener);
		}
		digit_jing.setOnClickListener(listener);
		digit_delete.setOnClickListener(listener);
		// digit_addcontact is never looked up, so it may be null here
		if (digit_addcontact != null) {
			digit_addcontact.setOnClickListener(listener);
		}

	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The message object is a String: "call" clears the field, "" removes the last
			// character, and any other value is appended; it must not be null, because of the
			// equals call below.
			String str = (String) msg.obj;
			String temp = inputNumber.getText().toString();
			// Text typed into the field itself counts as well.
			sb = new StringBuffer(temp);
			if (str.equals("call")) {
				inputNumber.setText("");
				sb = new StringBuffer("");
			} else if ("".equals(str)) {
				// On an empty field delete does nothing, which also keeps substring from getting
				// an end index of -1.
				if (!"".equals(temp)) {
					// Example: "1234" becomes "123", and sb is trimmed the same way so the two
					// stay equal.
					inputNumber.setText(temp.substring(0, temp.length() - 1));
					sb.delete(sb.length() - 1, sb.length());
				}
			} else {
				// Example: field "12" and key "3" give sb "123", which is written back to the
				// field.
				sb.append(str + "");
				temp = sb.toString();
				inputNumber.setText(temp);
			}
		}

	};

	private void call() {
		Message msg = new Message();
		// With an empty number the click does nothing and the field keeps its text.
		if (strphoneNum == null || "".equals(strphoneNum)) {
			return;
		}
		msg.obj = "call";
		// The clear is only queued, so the intent below still uses the number captured at click
		// time.
		mHandler.sendMessage(msg);
		// ACTION_CALL places the call directly instead of opening the dialer, and needs the
		// CALL_PHONE permission.
		Intent intent = new Intent(Intent.ACTION_CALL,
				Uri.fromParts("tel", strphoneNum, null));
		startActivity(intent);
	}

	private void sendMessage() {
		if (strphoneNum == null || "".equals(strphoneNum)) {
			return;
		}
		Intent intent = new Intent(this, NewMessageActivity.class);
		Bundle data = new Bundle();
		data.putString("phoneNumber", strphoneNum);
		// The name falls back to the number itself when no contact matches.
		String name = getPeopleNameFromPerson(strphoneNum,
				getApplicationContext());
		data.putString("name", name);
		intent.putExtras(data);
		startActivity(intent);
		finish();
	}

	private class ActionListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// Vibrates for every click, including ids that fall through to default.
			PackageQueryUtil.vibrateDevice(PhoneDialActivity.this);
			int id = view.getId();
			Message msg = new Message();
			// Read before the switch so that call and message act on the text as shown when the
			// key was pressed.
			strphoneNum = inputNumber.getText().toString();
			switch (id) {
			case R.id.call:
				call();
				break;
			case R.id.digit1:
				msg.obj = "1";
				mHandler.sendMessage(msg);
				break;
			case R.id.digit2:
				msg.obj = "2";
				mHandler.sendMessage(msg);
				break;
			case R.id.digit3:
				msg.obj = "3";
				mHandler.sendMessage(msg);
				break;
			case R.id.digit4:
				msg.obj = "4";
				mHandler.sendMessage(msg);
				break;
			case R.id.digit5:
				msg.obj = "5";
				mHandler.sendMessage(msg);
				break;
			case R.id.digit6:
				msg.obj = "6";
				mHandler.sendMessage(msg);
				break;
			case R.id.digit7:
				msg.obj = "7";
				mHandler.sendMessage(msg);
				break;
			case R.id.digit8:
				msg.obj = "8";
				mHandler.sendMessage(msg);
				break;
			case R.id.digit9:
				msg.obj = "9";
				mHandler.sendMessage(msg);
				break;

			case R.id.xing:
				msg.obj = "*";
				mHandler.sendMessage(msg);
				break;
			case R.id.digit0:
				msg.obj = "0";
				mHandler.sendMessage(msg);
				break;
			case R.id.jing:
				msg.obj = "#";
				mHandler.sendMessage(msg);
				break;
			// An empty string is the handler's backspace signal.
			case R.id.delete:
				msg.obj = "";
				mHandler.sendMessage(msg);
				break;
			case R.id.message:
				sendMessage();
				break;
			default:
				break;
			}

		}

	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key finishes explicitly, and the default key handling still runs
			// afterwards.
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Returns the display name of the first contact matching the number, else the number itself;
	 * returns null when address is null.
	 */
	private String getPeopleNameFromPerson(String address, Context context) {
		String strPeopleName = null;
		if (address != null && address != "") {
			// 设置要获得的字段,name为联系人，number为联系人所存的号码
			String[] projection = { Phone.DISPLAY_NAME, Phone.NUMBER };
			// The number is appended to the phone filter URI, and the contacts provider does the
			// matching.
			Uri uri_Person = Uri.withAppendedPath(
					Phone.CONTENT_FILTER_URI, address);
			Cursor cursor_Person = context.getContentResolver().query(
					uri_Person, projection, null, null, null);
			// When several contacts match, only the first row's name is used.
			if (cursor_Person.moveToFirst()) {
				int index_PeopleName = cursor_Person
						.getColumnIndex(Phone.DISPLAY_NAME);
				strPeopleName = cursor_Person.getString(index_PeopleName);
			} else {
				strPeopleName = address;
			}
			cursor_Person.close();
		}
		return strPeopleName;
	}
}
