package cn.dradaria.zbiglauncher.ui;

import android.annotation.SuppressLint;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.zbiglauncher.BaseActivity;
import cn.dradaria.zbiglauncher.R;
import cn.dradaria.zbiglauncher.model.RecipientIdCache;
import cn.dradaria.zbiglauncher.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint({ "UseSparseArrays", "HandlerLeak" })
public class ConversationListActivity extends BaseActivity implements
		OnClickListener {
	private static final String TAG = "ConversationListActivity";
	private static final int NORMAL_MODE = 66;
	private static final int EDIT_MODE = 88;
	private static final int TITLE_NORMAL = R.string.msgrecord;
	private static final int TITLE_DELETE = R.string.nosave;
	private static final int BOTTOM_BAR_NORMAL_BG = R.drawable.button_msg_commont;
	private static final int BOTTOM_BAR_DELETE_BG = R.drawable.button_common_delete;
	private static final int HINT_TV_NORMAL = R.string.newmesssage;
	private static final int HINT_TV_DELETE = R.string.deletesms;
	private static final int QUERY_TOKEN = 88;
	private static final int DELETE_TOKEN = 99;
	private static final int ID_INDEX = 0;
	private static final int DATE_INDEX = 1;
	private static final int MSG_COUNT_INDEX = 2;
	private static final int SNIPPET_INDEX = 3;
	private static final int ADDRESS_CONV_INDEX = 4;
	private static final int TYPE_CONV_INDEX = 5;
	private static final int SMS_BODY_INDEX = 1;
	private static final int SMS_DATE_INDEX = 2;
	private static final int THREAD_ID_INDEX = 0;
	private static final int THREAD_RECIPIENT_IDS = 1;
	private static final Uri MMS_SMS_CONVERSATION_URI = Uri
			.parse("content://mms-sms/conversations?simple=true");
	private static final Uri CONVERSATION_URI = Uri
			.parse("content://sms/conversations");
	private static final String[] CONVERSATION_PROJECTION = { "_id",
			"recipient_ids" };
	private static final String[] CONVERSATION_SMS_PROJECTION = {
			"sms.thread_id AS _id", "sms.date as date",
			"groups.msg_count AS msg_count", "sms.body AS snippet",
			"sms.address as address", "sms.type as type" };
	private static String[] SMS_PROJECTION = { "_id", // 0
			"body", // 1
			"date", // 2
			"type", "thread_id" };
	private static final String[] SMS_UNREAD_PROJECTION = { "thread_id" };
	private static final String[] DISPLAY_LOCAL_NAME_PROJECTION = new String[] {
			Phone.NUMBER, Phone.DISPLAY_NAME };
	private ListView mConversationList;
	private ConversationAdapter mConversationAdapter;
	private int mMode = NORMAL_MODE;
	private LinearLayout mBottomBarLayout;
	private ImageView mBackImg;
	private TextView mTitleTv;
	private TextView mBottomHintTv;
	private Button mEditBtn;
	private ConversationQueryHandler mConversationQueryHandler;
	private ContentResolver mContentResolver;
	private Set<Integer> mSelecteSet;
	private RelativeLayout mListEmptyLayout;
	private boolean m_bChange = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversation_list);
		mContentResolver = getContentResolver();
		mSelecteSet = new HashSet<Integer>();
		initView();
		RecipientIdCache.init(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bottom_bar:
			if (EDIT_MODE == mMode) {
				deleteConversation();
			} else if (NORMAL_MODE == mMode) {
				createNewMessage();
			}
			break;

		case R.id.back:
			setNormalMode();
			break;

		case R.id.edit_btn:
			if (EDIT_MODE == mMode) {
				setNormalMode();
			} else if (NORMAL_MODE == mMode) {
				setEditMode();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		if (NORMAL_MODE == mMode) {
			super.onBackPressed();
			dimissConfirmDialog();
		} else {
			setNormalMode();
			updateView();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		startQuery();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mConversationAdapter.changeCursor(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mConversationAdapter.clearCache();
	}

	private void initView() {
		mBottomBarLayout = (LinearLayout) findViewById(R.id.bottom_bar);
		mBackImg = (ImageView) findViewById(R.id.back);
		mTitleTv = (TextView) findViewById(R.id.title);
		mBottomHintTv = (TextView) findViewById(R.id.hint_text);
		mEditBtn = (Button) findViewById(R.id.edit_btn);
		mListEmptyLayout = (RelativeLayout) findViewById(R.id.list_empty);
		ImageView mListEmptyIcon = (ImageView) findViewById(R.id.list_empty_icon);
		TextView mListEmptyText = (TextView) findViewById(R.id.list_empty_text);
		mEditBtn.setOnClickListener(this);
		mBottomBarLayout.setOnClickListener(this);
		mConversationList = (ListView) findViewById(R.id.conversation_list);
		mConversationAdapter = new ConversationAdapter(this, null);
		mConversationList.setAdapter(mConversationAdapter);
		mListEmptyText.setText(R.string.no_message);
		mListEmptyIcon.setBackgroundResource(R.drawable.empty_list);
		mConversationList
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						return false;
					}
				});
		mConversationQueryHandler = new ConversationQueryHandler(
				mContentResolver);
	}

	private void setNormalMode() {
		if (mSelecteSet != null) {
			mSelecteSet.clear();
		}
		mMode = NORMAL_MODE;
		updateView();
		mConversationAdapter.notifyDataSetChanged();
	}

	private void setEditMode() {
		if (mSelecteSet == null) {
			mSelecteSet = new HashSet<Integer>();
		}
		mMode = EDIT_MODE;
		updateView();
		mConversationAdapter.notifyDataSetChanged();
	}

	private void createNewMessage() {
		Intent newMessageintent = new Intent(ConversationListActivity.this,
				NewMessageActivity.class);
		startActivity(newMessageintent);
	}

	private void deleteConversation() {
		showConfirmDialog();
		if (mSelecteSet != null && mSelecteSet.size() > 0) {
			Iterator<Integer> iter = mSelecteSet.iterator();
			while (iter.hasNext()) {
				int threadId = iter.next();
				Uri deleteUri = ContentUris.withAppendedId(
						ConversationListActivity.CONVERSATION_URI, threadId);
				mConversationQueryHandler.startDelete(DELETE_TOKEN, null,
						deleteUri, null, null);
			}
			setNormalMode();
		} else {
			Toast.makeText(this, R.string.sms_select_none, Toast.LENGTH_SHORT)
					.show();
		}
	}

	private void refreshListView() {
		if (mConversationAdapter.getCount() <= 0) {
			mConversationList.setVisibility(View.GONE);
			mListEmptyLayout.setVisibility(View.VISIBLE);
		} else {
			mListEmptyLayout.setVisibility(View.GONE);
			mConversationList.setVisibility(View.VISIBLE);
		}
	}

	private void updateView() {
		boolean normal_mode = NORMAL_MODE == mMode ? true : false;
		mBottomBarLayout
				.setBackgroundResource(normal_mode ? BOTTOM_BAR_NORMAL_BG
						: BOTTOM_BAR_DELETE_BG);
		mBottomHintTv.setText(normal_mode ? HINT_TV_NORMAL : HINT_TV_DELETE);
		mTitleTv.setText(normal_mode ? TITLE_NORMAL : TITLE_DELETE);
		mBackImg.setVisibility(normal_mode ? View.GONE : View.VISIBLE);
		mEditBtn.setVisibility(normal_mode ? View.VISIBLE : View.GONE);
		mTitleTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setNormalMode();
			}
		});
		mBackImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setNormalMode();
			}
		});
	}

	private void showConfirmDialog() {
	}

	private void dimissConfirmDialog() {
	}

	private class ConversationAdapter extends CursorAdapter {
		private long mTodayStartPoint;
		private long mYesterdayStartPoint;
		private Context mContext;
		private Map<Integer, String> mRecipientIdNumMap;
		private Map<String, String> mRecipientNumNameMap;
		private Map<Integer, Integer> mUnReadCountMap;
		private ViewHolder holder;

		public ConversationAdapter(Context context, Cursor c) {
			super(context, c);
			Time time = new Time();
			time.setToNow();
			time.hour = 0;
			time.minute = 0;
			time.second = 0;
			mTodayStartPoint = time.toMillis(false);
			mYesterdayStartPoint = mTodayStartPoint - 24 * 60 * 60 * 1000;
			mContext = context;
			mRecipientIdNumMap = new HashMap<Integer, String>();
			mRecipientNumNameMap = new HashMap<String, String>();
			mUnReadCountMap = new HashMap<Integer, Integer>();
		}

		@Override
		public Cursor getCursor() {
			return super.getCursor();
		}

		@Override
		public void bindView(View view, final Context context, Cursor cursor) {
			holder = (ViewHolder) view.getTag();
			final CheckBox selecte_cb = holder.select;
			final TextView recipient_tv = holder.recipient;
			final TextView date_tv = holder.date;
			final TextView content_tv = holder.content;
			final BadgeView bv = holder.bv;
			final Integer conversation_id = cursor.getInt(ID_INDEX);
			String localaddress = cursor.getString(ADDRESS_CONV_INDEX);
			String content = null;
			long date = 0;
			int type = cursor.getInt(TYPE_CONV_INDEX);

			// type 3 is a draft: show the latest non-draft message instead
			if (Telephony.Sms.MESSAGE_TYPE_DRAFT == type) {
				Cursor mCursor = mContext.getContentResolver().query(
						Uri.parse("content://sms"),
						SMS_PROJECTION,
						"type != 3 and thread_id = ?",
						new String[] { conversation_id.intValue() + "" },
						"date DESC limit 1");
				if (mCursor != null && mCursor.moveToFirst()) {
					content = mCursor.getString(SMS_BODY_INDEX);
					date = mCursor.getLong(SMS_DATE_INDEX);
					mCursor.close();
				} else if (mCursor != null) {
					mCursor.close();
				}
			} else {
				content = cursor.getString(SNIPPET_INDEX);
				date = cursor.getLong(DATE_INDEX);
			}
			selecte_cb.setChecked(false);
			if (mSelecteSet.contains(conversation_id)) {
				selecte_cb.setChecked(true);
			}

			if (localaddress == null) {
				String ids = getRecipientIds(conversation_id);
				Log.e(TAG, "getRecipientIds" + ids);
				if (ids != null) {
					List<RecipientIdCache.Entry> list = RecipientIdCache
							.getAddresses(ids);
					if (null != list && list.size() > 0) {
						localaddress = list.get(0).number;
						Log.e(TAG, "localaddress" + list.get(0).number);
					}
				}
			}
			final String address = localaddress;
			final String displayName = getContactName(address);
			if (displayName != null) {
				recipient_tv.setText(displayName);
			} else {
				recipient_tv.setText(address);
			}
			date_tv.setText(formatDate(context, date));
			content_tv.setText(content);

			int unReadCount = getEachNumberUnReadCount(conversation_id);
			if (unReadCount > 0) {
				bv.setVisibility(View.VISIBLE);
				bv.setText(unReadCount + "");
			} else if (unReadCount == 0) {
				bv.setVisibility(View.GONE);
			}
			selecte_cb
					.setVisibility(EDIT_MODE == mMode ? View.VISIBLE
							: View.GONE);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					changeUnreadMSMState(conversation_id, bv);
					if (EDIT_MODE == mMode) {
						if (selecte_cb.isChecked()) {
							selecte_cb.setChecked(false);
							mSelecteSet.remove(conversation_id);
						} else {
							selecte_cb.setChecked(true);
							mSelecteSet.add(conversation_id);
						}
					} else {
						Intent it = new Intent(ConversationListActivity.this,
								MessageShowListActivity.class);
						Bundle data = new Bundle();
						data.putString("phoneNumber", address);
						data.putString("name", displayName);
						data.putString("thread_id",
								String.valueOf(conversation_id));
						it.putExtras(data);
						startActivity(it);
					}
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(
					R.layout.conversation_item, null);
			holder = new ViewHolder();
			holder.select = (CheckBox) view.findViewById(R.id.select);
			holder.recipient = (TextView) view.findViewById(R.id.recipient);
			holder.date = (TextView) view.findViewById(R.id.date);
			holder.content = (TextView) view.findViewById(R.id.content);
			holder.bv = (BadgeView) view.findViewById(R.id.bv);
			view.setTag(holder);
			return view;
		}

		@Override
		protected void onContentChanged() {
			super.onContentChanged();
			m_bChange = true;
		}

		private String formatDate(Context context, long date) {
			String datestr;
			if (((date - mTodayStartPoint) > 0)
					&& ((date - mTodayStartPoint) < 24 * 60 * 60 * 1000)) {
				datestr = DateFormat.getTimeFormat(context).format(date);
			} else if (((date - mYesterdayStartPoint) > 0)
					&& ((mTodayStartPoint - date) > 0)) {
				datestr = context.getResources().getString(R.string.yesterday);
			} else {
				String format = context.getResources().getString(
						R.string.two_days_ago_format);
				datestr = (String) DateFormat.format(format, date);
			}
			return datestr;
		}

		private String getContactName(String rawphoneNum) {
			String name = null;
			if (rawphoneNum != null) {
				String given_number = PhoneNumberUtils.formatNumber(rawphoneNum);
				given_number = PhoneNumberUtils.stripSeparators(given_number);
				name = mRecipientNumNameMap.get(given_number);
				if ((name == null) && (mRecipientNumNameMap.size() <= 0)) {
					Cursor cursor_local = mContentResolver.query(
							Phone.CONTENT_URI,
							DISPLAY_LOCAL_NAME_PROJECTION, null, null, null);
					try {
						if (cursor_local != null) {
							mRecipientNumNameMap.clear();
							while (cursor_local.moveToNext()) {
								String number = cursor_local.getString(0);
								String local_name = cursor_local.getString(1);
								mRecipientNumNameMap.put(
										PhoneNumberUtils
												.stripSeparators(PhoneNumberUtils
														.formatNumber(number)),
										local_name);
							}
						} else {
							android.util.Log.e(TAG,
									"getContactName() cursor == null");
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (cursor_local != null) {
							cursor_local.close();
						}
					}
					name = mRecipientNumNameMap.get(given_number);
				}
			}
			return name;
		}

		private String getRecipientIds(long threadId) {
			final Cursor cursor = mContext.getContentResolver().query(
					MMS_SMS_CONVERSATION_URI, CONVERSATION_PROJECTION,
					"_id = ? ",
					new String[] { "" + threadId },
					null);
			String recipientIds = null;
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					recipientIds = cursor.getString(THREAD_RECIPIENT_IDS);
				}
				cursor.close();
			}
			return recipientIds;
		}

		private int getEachNumberUnReadCount(int thread_id) {
			if (!m_bChange) {
				Integer unReadCount = mUnReadCountMap.get(thread_id);
				if (unReadCount != null) {
					return unReadCount;
				}
			} else {
				m_bChange = false;
				Log.e(TAG, "getEachNumberUnReadCount");

				Cursor cursor_local = mContext.getContentResolver().query(
						Uri.parse("content://sms"), SMS_UNREAD_PROJECTION,
						"read = ? ", new String[] { "0" }, null);
				try {
					if (cursor_local != null) {
						mUnReadCountMap.clear();
						while (cursor_local.moveToNext()) {
							int id = cursor_local.getInt(THREAD_ID_INDEX);
							Integer unReadCount = mUnReadCountMap.get(id);
							if (unReadCount != null) {
								mUnReadCountMap.put(id, unReadCount + 1);
							} else {
								mUnReadCountMap.put(id, 1);
							}
						}
					} else {
						Log.e(TAG, "getUnReadCount() cursor == null");
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor_local != null) {
						cursor_local.close();
					}
				}
			}
			Integer unReadCount = mUnReadCountMap.get(thread_id);
			if (unReadCount == null) {
				unReadCount = 0;
			}
			return unReadCount;
		}

		public void clearCache() {
			mUnReadCountMap.clear();
			mRecipientIdNumMap.clear();
			mRecipientNumNameMap.clear();
		}

		private void changeUnreadMSMState(int thred_id,
				BadgeView badg) {
			ContentValues value_unread = new ContentValues();
			value_unread.put("read", 1);
			int update = mContentResolver.update(Uri.parse("content://sms"),
					value_unread, "thread_id = ? and read = ?", new String[] {
							thred_id + "", "0" });
			if (update > 0) {
				mUnReadCountMap.remove(thred_id);
				if (badg != null) {
					badg.setVisibility(View.GONE);
				}
			}
		}

		private class ViewHolder {
			CheckBox select;
			TextView recipient;
			TextView date;
			TextView content;
			BadgeView bv;
		}
	}

	private class ConversationQueryHandler extends AsyncQueryHandler {

		public ConversationQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursur) {
			super.onQueryComplete(token, cookie, cursur);
			mConversationAdapter.changeCursor(cursur);
			refreshListView();
		}

		@Override
		protected void onDeleteComplete(int token, Object cookie, int result) {
			super.onDeleteComplete(token, cookie, result);
			refreshListView();
		}
	}

	private void startQuery() {
		mConversationQueryHandler.startQuery(QUERY_TOKEN, null,
				CONVERSATION_URI, CONVERSATION_SMS_PROJECTION,
				"type != 3 OR msg_count > 1", null, "date DESC");

	}
}
