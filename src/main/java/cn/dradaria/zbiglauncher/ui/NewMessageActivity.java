/*
 * Collects a recipient and a body, sends the body as one or more SMS parts and hands over to the
 * conversation screen. The recipient comes from launch extras, from ContactListActivity's result
 * under PICK_CONTACT, or from typing. send checks the number and the body before anything goes
 * out. It then starts MessageShowListActivity with the sent message's details and finishes, so
 * back does not return to the editor.
 */
package cn.dradaria.zbiglauncher.ui;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import cn.dradaria.zbiglauncher.BaseActivity;
import cn.dradaria.zbiglauncher.R;

/**
 * Writes a new message: the recipient is typed or picked from the contacts (extras phoneNumber and
 * name fill it in), the text is sent by SmsManager and the conversation opens with the message.
 */
public class NewMessageActivity extends BaseActivity implements OnClickListener {
	/**
	 * Request code that ties onActivityResult to the contact list started from contactImg.
	 */
	private static final int PICK_CONTACT = 1;
	private RecipientEditView mRecipientView;
	private EditText mBodyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_newmessage);
		mRecipientView = (RecipientEditView) findViewById(R.id.inputphoneNumber);
		mBodyView = (EditText) findViewById(R.id.smsBody);
		findViewById(R.id.contactImg).setOnClickListener(this);
		findViewById(R.id.sendmsg).setOnClickListener(this);
		findViewById(R.id.common_title_go_back_view).setOnClickListener(this);
		Bundle data = getIntent().getExtras();
		// The recipient is filled in only when a non-empty phoneNumber extra is present; name may
		// be null.
		if (data != null && !TextUtils.isEmpty(data.getString("phoneNumber"))) {
			mRecipientView.setRecipientInfo(RecipientEditView.TYPE_PHONE_QUERY,
					data.getString("phoneNumber"), data.getString("name"));
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.contactImg:
			Intent intent = new Intent(this, ContactListActivity.class);
			intent.putExtra("pageActivity", "NewMessageActivity");
			startActivityForResult(intent, PICK_CONTACT);
			break;
		case R.id.sendmsg:
			send();
			break;
		case R.id.common_title_go_back_view:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a missing result intent leaves the recipient as it was.
		if (requestCode == PICK_CONTACT && resultCode == RESULT_OK && data != null) {
			mRecipientView.setRecipientInfo(RecipientEditView.TYPE_PHONE_QUERY,
					data.getStringExtra("phoneNumber"), data.getStringExtra("name"));
		}
	}

	private void send() {
		// stripSeparators drops formatting characters before the check and the send, so "555-0100"
		// becomes "5550100".
		String phoneNumber = PhoneNumberUtils.stripSeparators(mRecipientView.getPhoneNum());
		String body = mBodyView.getText().toString().trim();
		if (!PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
			Toast.makeText(this, R.string.invalidePhoneNumber, Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(body)) {
			Toast.makeText(this, R.string.selectContact, Toast.LENGTH_SHORT).show();
			return;
		}
		SmsManager smsManager = SmsManager.getDefault();
		// divideMessage splits a body longer than one SMS into parts. No sent or delivery intents
		// are passed, so the outcome is never reported back here.
		smsManager.sendMultipartTextMessage(phoneNumber, null, smsManager.divideMessage(body),
				null, null);
		// A picked contact shows its name; a typed number shows itself.
		String shown = mRecipientView.getText().toString().trim();
		Intent intent = new Intent(this, MessageShowListActivity.class);
		intent.putExtra("phoneNumber", phoneNumber);
		// When the shown text equals the stripped number, no contact was picked, so name is null
		// and the conversation falls back to the number.
		intent.putExtra("name", shown.equals(phoneNumber) ? null : shown);
		// The send time travels as a string of epoch milliseconds.
		intent.putExtra("date", String.valueOf(System.currentTimeMillis()));
		intent.putExtra("body", body);
		intent.putExtra("flag", "NewMessageActivity");
		startActivity(intent);
		finish();
	}
}
