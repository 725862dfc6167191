/*
 * Form screen with name and number fields, a save button and a back button. save checks the fields
 * and writes one raw contact with a name row and a mobile phone row. Saving, the back button and
 * the back key all end in back, which reopens the contact list when the screen was opened from it.
 */
package cn.dradaria.zbiglauncher.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.dradaria.zbiglauncher.BaseActivity;
import cn.dradaria.zbiglauncher.R;

/**
 * Saves a new phone contact (a name and a mobile number) to ContactsContract. The extra
 * addContactFrom names the screen it came from; "ContactListActivity", which finished itself,
 * is started again when this screen closes.
 */
public class ContactAddActivity extends BaseActivity {

	private EditText inputName;
	private EditText inputNum;
	/**
	 * Null when the intent has no extras or no such key; back then only finishes.
	 */
	private String addContactFrom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_contactadd);
		inputName = (EditText) findViewById(R.id.inputName);
		inputNum = (EditText) findViewById(R.id.inputNum);
		Bundle bundle = getIntent().getExtras();
		if (null != bundle) {
			addContactFrom = bundle.getString("addContactFrom");
		}
		findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		findViewById(R.id.common_title_go_back_view).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						back();
					}
				});
	}

	private void save() {
		String name = inputName.getText().toString().trim();
		String number = inputNum.getText().toString().trim();
		// Checked after trimming, so fields holding only spaces count as empty and nothing is
		// written.
		if (name.length() == 0 || number.length() == 0) {
			Toast.makeText(this, R.string.isempty, Toast.LENGTH_SHORT).show();
			return;
		}
		ContentResolver resolver = getContentResolver();
		ContentValues values = new ContentValues();
		// An empty RawContacts row with no account values; its id links the data rows inserted
		// below.
		Uri rawContactUri = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values);
		long rawContactId = ContentUris.parseId(rawContactUri);

		// The same ContentValues is reused: it was empty for the raw contact insert and now
		// carries the name row.
		values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
		values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.DISPLAY_NAME, name);
		resolver.insert(ContactsContract.Data.CONTENT_URI, values);

		values.clear();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
		values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, number);
		values.put(Phone.TYPE, Phone.TYPE_MOBILE);
		resolver.insert(ContactsContract.Data.CONTENT_URI, values);
		back();
	}

	private void back() {
		if ("ContactListActivity".equals(addContactFrom)) {
			startActivity(new Intent(this, ContactListActivity.class));
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		back();
	}
}
