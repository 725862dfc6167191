/*
 * Shows the favorite contacts kept in the provider table at Contacts.Contact.CCONTACT_CONTENT_URI
 * as a grid that always ends with an "add" tile. Each onResume reloads the table into
 * favoriteList, appends that tile, wraps the same list in a new adapter and then rebinds views and
 * listeners. Tapping a contact looks it up again in the system phone table by number and name and
 * opens ContactDetailsActivity; a long press offers deletion. New favorites arrive by broadcast,
 * are inserted into the table unless the number is already stored, and are placed just before the
 * add tile, so favoriteList is the state every path shares.
 */
package cn.dradaria.zbiglauncher.ui;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.zbiglauncher.BaseActivity;
import cn.dradaria.zbiglauncher.R;
import cn.dradaria.zbiglauncher.model.Contacts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoriteContactActivity extends BaseActivity {

	private ZBiglauncherDialog alertDialog;
	private ContactsAdapter mContactsAdapter;
	private GridView mContactsGrid;
	private TextView addView;
	private MyBroadcastReceiver receiver;
	/**
	 * One map per grid tile, with keys viewId, name, phoneNumber and headImg; after
	 * initContactsData the last element is always the add tile, and the adapter holds this same
	 * list object, so changes show once the grid is rebound or notified.
	 */
	private List<Map<String, Object>> favoriteList = new ArrayList<Map<String, Object>>();
	private TextView mAllContactsBtn;
	private RelativeLayout allContactsRow;
	private LayoutInflater mInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(R.layout.favorite_contact_activity);
		// Registered here and unregistered only in onDestroy, so broadcasts still arrive while
		// another activity is in front; the sender must hold
		// ContactListActivity.PICK_CONTACT_PERMISSION for them to be delivered.
		registerBroadReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up favorites changed elsewhere; initContactsData must
		// run first because initView's setAdapter binds the adapter it creates.
		initContactsData();
		initView();
	}

	private void registerBroadReceiver() {
		// 注册广播接收者对象
		receiver = new MyBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		// 设置接收广播的类型
		intentFilter.addAction("com.nubia.zbiglauncher");
		// 注册广播接收者
		registerReceiver(receiver, intentFilter,
				ContactListActivity.PICK_CONTACT_PERMISSION, null);
	}

	private void initContactsData() {

		// Clears and refills favoriteList from the table before the add tile is appended, so
		// repeated resumes do not duplicate tiles.
		initFavoriteData();

		// 添加最后一个添加收藏联系人的indicator
		addContactIndictor();
		// A fresh adapter is built each time, but it wraps the same favoriteList instance.
		mContactsAdapter = new ContactsAdapter(favoriteList);
	}

	private void initView() {

		addView = (TextView) this.findViewById(R.id.add_contact);
		mContactsGrid = (GridView) this.findViewById(R.id.contacts_grid);
		mAllContactsBtn = (TextView) this.findViewById(R.id.all_contacts);
		allContactsRow = (RelativeLayout) this
				.findViewById(R.id.linearLayout1);
		setAdapter();

		((TextView) findViewById(R.id.common_title_headline))
				.setText(R.string.favorite_contacts);

		mContactsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Position indexes favoriteList directly because the adapter is backed by
						// that same list.
						Map<String, Object> map = favoriteList.get(position);
						String viewId = (String) map.get("viewId");
						// viewId "-1" marks the add tile, which opens the contact picker with
						// pageActivity set to "ContactFastActivity".
						if (viewId != null && viewId.equals("-1")) {
							Intent i = new Intent(FavoriteContactActivity.this,
									ContactListActivity.class);
							Bundle b = new Bundle();
							b.putString("pageActivity", "ContactFastActivity");
							i.putExtras(b);
							startActivity(i);
							addView.setVisibility(View.GONE);
						} else {

							String phoneNum = (String) map.get("phoneNumber");
							String name = (String) map.get("name");
							// The stored favorite is matched again against system contacts by
							// exact number and display name; an empty map means no row matched,
							// for example after the contact was deleted or renamed, and that case
							// shows the contact_deleted toast.
							Map<String, Object> infoMap = getPersonalDetailInfo(
									phoneNum, name);
							if (infoMap.size() != 0) {
								Intent intent = new Intent(
										FavoriteContactActivity.this,
										ContactDetailsActivity.class);
								Bundle b = new Bundle();
								b.putString("name", (String) infoMap.get("name"));
								b.putString("phoneNum",
										(String) infoMap.get("phoneNum"));
								b.putLong("contact_ID",
										(Long) infoMap.get("contact_ID"));
								b.putInt("raw_contact_id",
										(Integer) infoMap.get("raw_contact_id"));
								b.putLong("photo", (Long) infoMap.get("photo"));
								intent.putExtras(b);
								startActivity(intent);
							} else {

								Toast.makeText(FavoriteContactActivity.this,
										R.string.contact_deleted,
										Toast.LENGTH_SHORT).show();
							}

						}
					}
				});

		mContactsGrid
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, final int position, long id) {

						Map<String, Object> map = favoriteList.get(position);
						String viewId = (String) map.get("viewId");
						if (viewId != null && viewId.equals("-1")) {
							// Returning false for the add tile leaves the long press unconsumed,
							// so no delete dialog appears for it.
							return false;
						} else {
							final String phoneNumber = (String) map
									.get("phoneNumber");
							LayoutInflater factory = null;
							View update = null;
							factory = LayoutInflater
									.from(FavoriteContactActivity.this);
							update = factory.inflate(
									R.layout.detele_dialog,
									(ViewGroup) FavoriteContactActivity.this
											.findViewById(R.id.layoutRoot));

							Button PositiveButton = (Button) update
									.findViewById(R.id.accept);
							Button NegativeButton = (Button) update
									.findViewById(R.id.cancel);

							alertDialog = new ZBiglauncherDialog(
									FavoriteContactActivity.this,
									R.style.MyDialogStyle);
							alertDialog.setContentView(update);
							alertDialog.setCanceledOnTouchOutside(true);
							alertDialog.show();

							PositiveButton
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											// Rows are deleted by phone number, which the
											// broadcast path keeps unique through isHasInsert; the
											// tile at the captured position is then removed from
											// the list.
											getContentResolver()
													.delete(Contacts.Contact.CCONTACT_CONTENT_URI,
															"phoneNumber=?",
															new String[] { phoneNumber });
											favoriteList.remove(position);
											setAdapter();
											mContactsAdapter
													.notifyDataSetChanged();
											// A size of 1 means only the add tile is left, so the
											// empty-list hint is shown again.
											if (favoriteList.size() == 1) {

												addView.setVisibility(View.VISIBLE);
											}
											alertDialog.dismiss();
										}
									});

							NegativeButton
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											alertDialog.dismiss();
										}
									});
						}
						return true;
					}
				});

		allContactsRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(FavoriteContactActivity.this,
						ContactListActivity.class);
				Bundle b = new Bundle();
				b.putString("pageActivity", "FavoriteContactActivity");
				i.putExtras(b);
				startActivity(i);

			}
		});
	}

	private Map<String, Object> getPersonalDetailInfo(String phoneNum,
			String name) {
		// Stays empty when the cursor is null, has no rows or the query throws; otherwise it is
		// filled from the first row only, with rows sorted by sort_key ascending.
		Map<String, Object> infoMap = new HashMap<String, Object>();
		// 得到Uri：我们需要的数据表中的数据--联系人数据表
		Uri contact_uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		// 得到ContentResolver
		ContentResolver resolver = this.getContentResolver();
		// data1 holds the phone number in the phone data table; both values must match exactly.
		String selection = "data1 = ? and display_name = ?";
		String selectionArgs[] = new String[] { phoneNum, name };
		String sortOrder = "sort_key asc";

		Cursor phones = resolver.query(contact_uri, null, selection,
				selectionArgs, sortOrder);

		try {
			if (phones != null) {
				if (phones.moveToFirst()) {
					// 得到电话号码
					String number = phones.getString(phones
							.getColumnIndex("data1"));
					// 得到联系人的姓名
					String contactName = phones.getString(phones
							.getColumnIndex("display_name"));
					Long contact_ID = phones.getLong(phones
							.getColumnIndex("contact_id"));
					Long photo_id = phones.getLong(phones
							.getColumnIndex("photo_id"));
					String sort_key = phones.getString(phones
							.getColumnIndex("sort_key"));
					int raw_contact_id = phones.getInt(phones
							.getColumnIndex("raw_contact_id"));
					// 将数据封装成map集合
					infoMap.put("photo", photo_id);
					infoMap.put("name", contactName);
					infoMap.put("phoneNum", number);
					infoMap.put("contact_ID", contact_ID);
					infoMap.put("raw_contact_id", raw_contact_id);
					infoMap.put("surName", sort_key.charAt(0));
					return infoMap;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every exit, including the early return above, so the cursor is always
			// closed.
			if (phones != null) {
				phones.close();

			}
		}
		return infoMap;
	}

	private void setAdapter() {
		// Both branches bind the same adapter; only the hint's visibility differs, and it is
		// visible when the list holds nothing but the add tile.
		if (favoriteList != null && favoriteList.size() != 1) {
			mContactsGrid.setAdapter(mContactsAdapter);
			addView.setVisibility(View.GONE);
		} else {
			mContactsGrid.setAdapter(mContactsAdapter);
			addView.setVisibility(View.VISIBLE);
		}
	}

	private void initFavoriteData() {
		// Reads every favorite row with no sort order, so tiles appear in whatever order the
		// provider returns them; headId may be null, which leads to a tile without an image.
		Cursor cursor = getContentResolver().query(
				Contacts.Contact.CCONTACT_CONTENT_URI, null, null, null, null);
		try {
			favoriteList.clear();
			byte[] headImg = null;
			if (cursor != null) {
				while (cursor.moveToNext()) {
					Map<String, Object> map = new HashMap<String, Object>();
					String viewId = cursor.getString(cursor
							.getColumnIndex("viewId"));

					String name = cursor.getString(cursor
							.getColumnIndex("name"));
					String phoneNumber = cursor.getString(cursor
							.getColumnIndex("phoneNumber"));
					headImg = cursor.getBlob(cursor
							.getColumnIndex("headId"));
					map.put("viewId", viewId);
					map.put("name", name);
					map.put("phoneNumber", phoneNumber);
					map.put("headImg", headImg);
					favoriteList.add(map);

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}

		}
	}

	private void addContactIndictor() {
		// The add tile has viewId "-1", a localized label and the add_head_icon encoded as PNG
		// bytes, but no phoneNumber key; it is appended at the end, so later inserts at size()-1
		// land in front of it.
		Map<String, Object> addmap = new HashMap<String, Object>();
		addmap.put("viewId", "-1");
		addmap.put("name",
				getResources().getString(R.string.addfavoritecontact));
		addmap.put("headImg",
				getPicture(BitmapFactory.decodeResource(getResources(),
						R.drawable.add_head_icon)));
		favoriteList.add(favoriteList.size(), addmap);

	}

	/**
	 * Encodes as PNG, where the quality argument of 100 has no effect because PNG is lossless; a
	 * null bitmap gives null bytes, which getView draws as no image.
	 */
	private byte[] getPicture(Bitmap bitmap) {

		if (null == bitmap) {
			return null;
		} else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			return baos.toByteArray();
		}
	}

	/**
	 * Caches a tile's views in its tag so recycled tiles skip findViewById.
	 */
	private class ViewHolder {
		CircleView avatar;

		TextView name;
	}

	private class ContactsAdapter extends BaseAdapter {
		private List<Map<String, Object>> listItems;

		private ContactsAdapter(List<Map<String, Object>> contacts) {
			super();

			listItems = contacts;
		}

		@Override
		public int getCount() {

			return listItems.size();
		}

		@Override
		public Object getItem(int position) {

			return listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item id is just the position and is not a database id.
			return position;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			// Inflates only when no recycled view is supplied; otherwise the holder stored in the
			// tag is reused.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.favorite_contact_item,null);
				holder = new ViewHolder();
				holder.avatar = (CircleView) convertView
						.findViewById(R.id.avatar);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			byte[] temp = (byte[]) listItems.get(position).get("headImg");
			// The PNG bytes are decoded again on every bind; null bytes give a null bitmap.
			Bitmap tempmap = temp == null ? null : BitmapFactory.decodeByteArray(temp, 0,
					temp.length);

			holder.avatar.setImageBitmap(tempmap);
			String name = (String) listItems.get(position).get("name");
			// Names longer than five characters keep only the first five, so a seven-character
			// name shows its first five characters.
			if (name.length() > 5) {
				name = name.substring(0, 5);
				holder.name.setText(name);

			} else {
				holder.name.setText(name);
			}

			return convertView;
		}
	}

	// 定义广播接收类
	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Reads name, phoneNum, contact_ID and photo from the extras; a photo id above zero
			// means the contact has a photo, which is loaded from the contact's URI, and otherwise
			// the default head_face drawable is used.
			if (intent.getAction().equals("com.nubia.zbiglauncher")) {
				Bundle b = intent.getExtras();
				String name = b.getString("name");
				String phoneNum = b.getString("phoneNum");
				Long contact_id = (Long) b.get("contact_ID");
				Long photo = (Long) b.get("photo");
				Bitmap bit = null;
				if (photo > 0) {
					Uri uri = ContentUris.withAppendedId(
							ContactsContract.Contacts.CONTENT_URI, contact_id);
					InputStream input = ContactsContract.Contacts
							.openContactPhotoInputStream(
									getContentResolver(), uri);
					bit = BitmapFactory.decodeStream(input);
					try {
						if (input != null) input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					bit = BitmapFactory.decodeResource(getResources(),
							R.drawable.head_face);

				}
				// The chosen bitmap is stored as PNG bytes, the same form as the headId column and
				// the list's headImg entries.
				byte[] headImg = getPicture(bit);

				// Numbers already in the table are rejected with a toast; otherwise a row is
				// written with viewId "0" and flagId 1.
				if (!isHasInsert(phoneNum)) {
					ContentValues values = new ContentValues();
					values.put("viewId", String.valueOf(0));
					values.put("headId", headImg);
					values.put("phoneNumber", phoneNum);
					values.put("name", name);
					values.put("flagId", Integer.valueOf(1));
					getContentResolver().insert(
							Contacts.Contact.CCONTACT_CONTENT_URI, values);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("name", name);
					map.put("headImg", headImg);
					map.put("phoneNumber", phoneNum);

					// Inserting at size()-1 keeps the add tile last; setAdapter rebinds the grid
					// so the new tile appears.
					favoriteList.add(favoriteList.size() - 1, map);
					setAdapter();
				} else {

					Toast.makeText(
							FavoriteContactActivity.this,
							getResources().getString(
									R.string.hadinsertintodb), Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	}

	/**
	 * Scans every favorite row and compares numbers exactly, stopping at the first match; it
	 * returns false when the cursor is null or the table is empty.
	 */
	private boolean isHasInsert(String phoneNum) {
		boolean flag = false;
		Cursor cursor = getContentResolver().query(
				Contacts.Contact.CCONTACT_CONTENT_URI, null, null, null, null);

		if (null != cursor) {

			while (cursor.moveToNext()) {

				String temp = cursor.getString(cursor
						.getColumnIndex("phoneNumber"));
				if (temp.equals(phoneNum)) {
					flag = true;
					break;
				}

			}
			cursor.close();
		}
		return flag;
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate; setting the field to null prevents a second
		// unregister on the same receiver.
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}

	}
}
