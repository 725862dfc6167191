/*
 * Loads the contact from the extras into a form and shows the stored photo, or head_face, as the
 * head image. One click listener sends the head image to a picker dialog of HEADS, accept to save,
 * delete to a confirm dialog and the title's back button to finish. save updates the name row, the
 * phone row holding the old number and, when a new head was picked, the photo row, then ends with
 * RESULT_OK. Delete ends with no result set.
 */
package cn.dradaria.zbiglauncher.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.dradaria.zbiglauncher.BaseActivity;
import cn.dradaria.zbiglauncher.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Edits the name, number and head image of the phone contact in the extras (phoneNumber, name,
 * contact_ID, raw_contact_id, photo). Saving writes them to ContactsContract and returns
 * phoneNumber, name and headImg (PNG bytes of the head shown) to the caller. Deleting removes the
 * contact and broadcasts ContactDetailsActivity.CONTACT_DELETE.
 */
public class ContactEditTextActivity extends BaseActivity {

	/** The head images offered by the head select dialog. */
	private static final int[] HEADS = { R.drawable.head_face, R.drawable.icon_people_nohead };
	/**
	 * Selects one raw contact's data rows of one kind; the arguments are the raw contact id and a
	 * MIME type.
	 */
	private static final String RAW_CONTACT_AND_MIMETYPE = ContactsContract.Data.RAW_CONTACT_ID
			+ " = ? and " + ContactsContract.Data.MIMETYPE + " = ?";

	private EditText inputName;
	private EditText inputNum;
	private CircleView headImage;
	/**
	 * Always non-null after onCreate: the decoded photo, head_face, or the picked head.
	 */
	private Bitmap head;
	/**
	 * Set only by the picker, so the photo row is written only after a new head is chosen.
	 */
	private boolean headChanged;
	/**
	 * The number as passed in; save uses it to find the phone row to change.
	 */
	private String oldNumber;
	private long contactId;
	private String rawContactId;
	/**
	 * Holds whichever dialog is open, picker or delete confirmation, so that dialog's click
	 * handlers can dismiss it.
	 */
	private ZBiglauncherDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_edit_layout);
		inputName = (EditText) findViewById(R.id.inputName);
		inputNum = (EditText) findViewById(R.id.inputNum);
		headImage = (CircleView) findViewById(R.id.headImage);

		Bundle bundle = getIntent().getExtras();
		oldNumber = bundle.getString("phoneNumber");
		contactId = bundle.getLong("contact_ID");
		// Read as an int and kept as text for the selection arguments; a missing key gives "0".
		rawContactId = String.valueOf(bundle.getInt("raw_contact_id"));
		inputName.setText(bundle.getString("name"));
		inputNum.setText(oldNumber);
		// A positive photo id means the contact has a stored photo; when nothing is decoded,
		// head_face stands in.
		if (bundle.getLong("photo") > 0) {
			head = BitmapFactory.decodeStream(ContactsContract.Contacts
					.openContactPhotoInputStream(getContentResolver(), ContentUris
							.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)));
		}
		if (null == head) {
			head = BitmapFactory.decodeResource(getResources(), R.drawable.head_face);
		}
		headImage.setImageBitmap(head);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.headImage:
					selectHead();
					break;
				case R.id.accept:
					save();
					break;
				case R.id.delete:
					confirmDelete();
					break;
				case R.id.common_title_go_back_view:
					finish();
					break;
				}
			}
		};
		headImage.setOnClickListener(listener);
		findViewById(R.id.accept).setOnClickListener(listener);
		findViewById(R.id.delete).setOnClickListener(listener);
		findViewById(R.id.common_title_go_back_view).setOnClickListener(listener);
	}

	private void selectHead() {
		View layout = LayoutInflater.from(this).inflate(R.layout.head_select_dialog, null);
		List<Map<String, Object>> heads = new ArrayList<Map<String, Object>>();
		for (int id : HEADS) {
			Map<String, Object> map = new HashMap<String, Object>();
			// SimpleAdapter binds the Integer resource id to the ImageView with id head in each
			// cell.
			map.put("head", id);
			heads.add(map);
		}
		GridView grid = (GridView) layout.findViewById(R.id.select);
		grid.setAdapter(new SimpleAdapter(this, heads, R.layout.item_head_cell,
				new String[] { "head" }, new int[] { R.id.head }));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Grid positions follow the order of HEADS, so the position indexes it directly.
				head = BitmapFactory.decodeResource(getResources(), HEADS[position]);
				headChanged = true;
				headImage.setImageBitmap(head);
				dialog.dismiss();
			}
		});
		dialog = new ZBiglauncherDialog(this, R.style.MyDialogStyle);
		dialog.setContentView(layout);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	private void save() {
		String name = inputName.getText().toString().trim();
		String number = inputNum.getText().toString().trim();
		if (name.length() == 0 || number.length() == 0) {
			Toast.makeText(this, R.string.isempty, Toast.LENGTH_SHORT).show();
			return;
		}
		ContentResolver resolver = getContentResolver();
		ContentValues values = new ContentValues();
		values.put(StructuredName.DISPLAY_NAME, name);
		resolver.update(ContactsContract.Data.CONTENT_URI, values, RAW_CONTACT_AND_MIMETYPE,
				new String[] { rawContactId, StructuredName.CONTENT_ITEM_TYPE });

		values.clear();
		values.put(Phone.NUMBER, number);
		// Matching on the old number changes only that phone row and leaves the contact's other
		// numbers alone; if no row holds the old number, no number changes.
		resolver.update(ContactsContract.Data.CONTENT_URI, values, RAW_CONTACT_AND_MIMETYPE
				+ " and " + Phone.NUMBER + " = ?",
				new String[] { rawContactId, Phone.CONTENT_ITEM_TYPE, oldNumber });

		// Encoded on every save, not only after a pick, because headImg always goes back to the
		// caller.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		head.compress(Bitmap.CompressFormat.PNG, 100, os);
		byte[] headImg = os.toByteArray();
		if (headChanged) {
			values.clear();
			values.put(Photo.PHOTO, headImg);
			// Updates the existing photo row. When the contact has none, zero rows change, and a
			// photo row is inserted with the same values plus its raw contact id and MIME type.
			if (resolver.update(ContactsContract.Data.CONTENT_URI, values,
					RAW_CONTACT_AND_MIMETYPE,
					new String[] { rawContactId, Photo.CONTENT_ITEM_TYPE }) == 0) {
				values.put(ContactsContract.Data.RAW_CONTACT_ID, Long.parseLong(rawContactId));
				values.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
				resolver.insert(ContactsContract.Data.CONTENT_URI, values);
			}
		}

		Intent data = new Intent();
		data.putExtra("phoneNumber", number);
		data.putExtra("name", name);
		data.putExtra("headImg", headImg);
		setResult(RESULT_OK, data);
		finish();
	}

	private void confirmDelete() {
		View layout = LayoutInflater.from(this).inflate(R.layout.detele_dialog, null);
		dialog = new ZBiglauncherDialog(this, R.style.MyDialogStyle);
		dialog.setContentView(layout);
		dialog.setCanceledOnTouchOutside(true);
		layout.findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deleting the aggregate contact by contactId also removes its raw contacts and
				// their data.
				getContentResolver().delete(ContentUris.withAppendedId(
						ContactsContract.Contacts.CONTENT_URI, contactId), null, null);
				sendBroadcast(new Intent(ContactDetailsActivity.CONTACT_DELETE));
				dialog.dismiss();
				// Finishes without setResult, so the caller sees RESULT_CANCELED and no extras.
				finish();
			}
		});
		layout.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
