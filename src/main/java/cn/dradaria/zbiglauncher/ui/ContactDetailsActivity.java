/*
 * Shows one contact whose name, number, ids and photo flag arrive as intent extras, and lets the
 * user call, message, edit, or jump to the contact list. Editing runs ContactEditTextActivity for
 * a result; the returned name, number and photo bytes refresh the views and the matching favourite
 * row through the content resolver. The fields hold the contact's current values and are reused
 * when the edit and message screens are launched. A receiver for CONTACT_DELETE, registered in
 * onCreate and unregistered in onDestroy, closes the screen when that broadcast arrives.
 */
package cn.dradaria.zbiglauncher.ui;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.zbiglauncher.BaseActivity;
import cn.dradaria.zbiglauncher.R;
import cn.dradaria.zbiglauncher.model.Contacts;

import java.io.IOException;
import java.io.InputStream;

public class ContactDetailsActivity extends BaseActivity {

	/**
	 * Action of the broadcast that makes the receiver below finish this screen.
	 */
	public static final String CONTACT_DELETE = "contact_delete_from_edit";

	/**
	 * The request code for the edit screen.
	 */
	public static final int REQUEST_EDIT = 0;
	private ImageView backDetails;
	private LinearLayout sendMessage;
	private LinearLayout callPhone;
	private CircleView headImg;
	private TextView name;
	private TextView phoneNumber;
	private Bitmap bitmap;
	private Button editContact;
	private String strName;
	private String strphoneNum;
	private byte[] array;
	/**
	 * Photo id from the extras: above 0 means load the contact's own photo, while 0 (also what
	 * getLong returns when the key is absent) means the default face.
	 */
	private Long photo;
	private Long contact_id;
	private int raw_contact_id;
	/**
	 * Not used here; it is only passed on unchanged to the edit screen.
	 */
	private int which;
	private TextView allContacts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.item_contactdetail_layout);
		// Must run before receiveInfo, which writes into the views found here.
		initCompontent();
		receiveInfo();
		IntentFilter filter = new IntentFilter(CONTACT_DELETE);
		registerReceiver(mReceiver, filter);
	}

	private void initCompontent() {
		backDetails = (ImageView) findViewById(R.id.backdetails);
		headImg = (CircleView) findViewById(R.id.headImg);
		sendMessage = (LinearLayout) findViewById(R.id.message);
		callPhone = (LinearLayout) findViewById(R.id.call);
		editContact = (Button) findViewById(R.id.edit);
		allContacts = (TextView) findViewById(R.id.textView1);
		name = (TextView) findViewById(R.id.name);
		phoneNumber = (TextView) findViewById(R.id.phoneNumber);
		// One listener type serves every clickable view and dispatches on the view id.
		backDetails.setOnClickListener(new ActionListener());
		sendMessage.setOnClickListener(new ActionListener());
		callPhone.setOnClickListener(new ActionListener());
		editContact.setOnClickListener(new ActionListener());
		allContacts.setOnClickListener(new ActionListener());
	}

	private void receiveInfo() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Without extras the fields keep their defaults and the views stay blank.
		if (null != bundle) {
			strphoneNum = bundle.getString("phoneNum");
			strName = bundle.getString("name");
			raw_contact_id = bundle.getInt("raw_contact_id");
			contact_id = bundle.getLong("contact_ID");
			which = bundle.getInt("which");
			photo = bundle.getLong("photo");
			// The photo stream is looked up by contact_id, not by the photo value; the flag only
			// selects the branch. For example, photo = 0 decodes the bundled head_face drawable
			// instead.
			if (photo > 0) {
				Uri uri = ContentUris.withAppendedId(
						ContactsContract.Contacts.CONTENT_URI, contact_id);
				InputStream input = ContactsContract.Contacts
						.openContactPhotoInputStream(this.getContentResolver(),
								uri);
				bitmap = BitmapFactory.decodeStream(input);
				try {
					if (input != null) input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				bitmap = BitmapFactory.decodeResource(this.getResources(),
						R.drawable.head_face);
			}
			name.setText(strName);
			phoneNumber.setText(strphoneNum);
			headImg.setImageBitmap(bitmap);
		}
	}

	private class ActionListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.backdetails:
				finish();
				break;
			case R.id.edit:
				editContact();
				break;
			case R.id.call:
				call();
				break;
			case R.id.message:
				sendMessage();
				break;
			// Opens the contact list, then closes this screen so it is not left beneath it.
			case R.id.textView1:
				backToContactList();
				finish();
				break;
			}
		}
	}

	private void editContact() {
		Intent intent = new Intent(this, ContactEditTextActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("phoneNumber", strphoneNum);
		bundle.putString("name", strName);
		bundle.putLong("contact_ID", contact_id);
		bundle.putInt("raw_contact_id", raw_contact_id);
		bundle.putInt("which", which);
		bundle.putLong("photo", photo);
		intent.putExtras(bundle);
		// The result comes back in onActivityResult under REQUEST_EDIT.
		startActivityForResult(intent, REQUEST_EDIT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_EDIT) {
			if (null != data) {
				Bundle bundle = data.getExtras();
				if (null != bundle) {
					// Built before the two fields are reassigned, so the selection arguments hold
					// the values from before the edit.
					String[] favorite = new String[] { strphoneNum, strName };
					strphoneNum = bundle.getString("phoneNumber");
					strName = bundle.getString("name");
					array = bundle.getByteArray("headImg");
					name.setText(strName);
					phoneNumber.setText(strphoneNum);
					// Requires the edit screen to return the "headImg" byte array alongside the
					// name and number.
					headImg.setImageBitmap(BitmapFactory.decodeByteArray(array,
							0, array.length));
					ContentValues values = new ContentValues();
					// The favourite is matched by the number and name it was stored under, from
					// before the edit, and takes the new ones.
					values.put("headId", array);
					values.put("name", strName);
					values.put("phoneNumber", strphoneNum);
					// The selection's two placeholders bind in order: favorite[0] to phoneNumber
					// and favorite[1] to name. If no row matches, nothing is changed, and the
					// returned count is ignored.
					getContentResolver()
							.update(Contacts.Contact.CCONTACT_CONTENT_URI,
									values, "phoneNumber = ? and name = ?", favorite);
				}
			}
		} else {
			// A result for any other request code closes the screen; this activity starts only the
			// edit screen for a result.
			finish();
		}
	}

	private void call() {
		// ACTION_CALL places the call directly rather than opening the dialer; a number "12345"
		// becomes the URI "tel:12345".
		Intent intent = new Intent(Intent.ACTION_CALL,
				Uri.parse("tel:" + strphoneNum));
		startActivity(intent);
	}

	private void sendMessage() {
		Intent intent = new Intent(this, NewMessageActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("phoneNumber", strphoneNum);
		bundle.putString("name", strName);
		// Tells the message screen which screen opened it; this screen then closes itself.
		bundle.putString("from", "ContactDetailsActivity");
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back opens the contact list and finishes, yet super.onKeyDown still runs afterwards,
			// so the default back handling also takes place.
			backToContactList();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the bitmap loaded in receiveInfo is recycled; bitmaps decoded after an edit go
		// straight to the view and are not tracked.
		recyle(bitmap);
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			// Clearing the field keeps a later onDestroy from unregistering the receiver twice.
			mReceiver = null;
		}
	}

	private void recyle(Bitmap bitmap) {
		// Null and already-recycled bitmaps are skipped, so calling this twice is harmless;
		// System.gc only requests a collection.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			System.gc();
		}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (CONTACT_DELETE.equals(intent.getAction())) {
				finish();
			}
		}
	};

	private void backToContactList() {
		// Starts a fresh ContactListActivity with no intent flags, so it stacks on top of any
		// existing instance.
		Intent intent = new Intent(this, ContactListActivity.class);
		startActivity(intent);
	}
}
