/*
 * Shows one SMS conversation as a chat-style list in which the user can call the contact, reply,
 * or select and delete messages. onCreate reads the contact and message extras, may insert a
 * just-sent message, then starts PersonBarAsyncTask, which queries the SMS provider for the thread
 * (finding the thread id from the phone number when none was passed), marks its unread messages
 * read and fills mChactResult, the list the adapter shows. Incoming messages reach mHandler from
 * SMSObserver, and replies come back through onActivityResult; both are put at the top of the
 * list. Edit mode (isDelete) swaps in checkbox cells. mSelecteSet holds list positions, which are
 * shifted whenever messages are prepended, and MsgBarAsyncTask deletes the selected messages in
 * the background.
 */
package cn.dradaria.zbiglauncher.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.zbiglauncher.R;
import cn.dradaria.zbiglauncher.model.SMSObserver;
import cn.dradaria.zbiglauncher.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessageShowListActivity extends Activity {

    /**
     * Handler code whose msg.obj is read as a List<ChatMsgEntity> of new messages to put at the
     * top of the conversation.
     */
    private static final int MSG_FROM_OBSERVER = 0;
    private String phoneNumber;
    private String date;
    private String body;
    private String flag;
    /**
     * Backing list for the adapter, newest first: the query sorts by date descending and new items
     * are inserted at index 0. The adapter holds this same list object, so changing it and calling
     * notifyDataSetChanged updates the screen.
     */
    private List<ChatMsgEntity> mChactResult = new ArrayList<ChatMsgEntity>();
    private MyAdapter adapter;
    private TextView reback;
    private TextView phone;
    private ListView listView;
    /**
     * Reply built in onActivityResult and added to the list later, when the MSG_FROM_REBACK
     * message is handled.
     */
    private ChatMsgEntity entity;

    /**
     * Handler code posted after a reply is written to the sent box; the handler then adds the
     * pending reply entity to the list.
     */
    private static final int MSG_FROM_REBACK = 2;
    private Button editSMSBtn;
    /**
     * Edit mode flag. When true, getView inflates the checkbox layouts and the title shows the
     * "canceled" string. editSMS turns it on; finishOrBack, onKeyDown and the delete confirmation
     * turn it off.
     */
    private boolean isDelete = false;
    private TextView phoneNum;
    private Intent intent;
    private Bundle data;
    private String thread_id;
    private String name;
    private LinearLayout phone_smslayout;
    private LinearLayout reback_smslayout;
    private LinearLayout delete_smslayout;
    private ActionListener mListener;
    /**
     * Uri returned by the most recent insert into the sent box; its last path segment becomes the
     * _id of the reply entity.
     */
    private Uri rawUri;
    /**
     * Selected rows, stored as positions in mChactResult rather than message ids, so the values
     * must be moved down whenever messages are inserted above them.
     */
    private Set<Integer> mSelecteSet = new HashSet<Integer>();
    private RelativeLayout mSettingLayout;
    private ProgressBar progress;
    private ZBiglauncherDialog alertDialog;
    public final static String SMS_URI_ALL = "content://sms/";
    /**
     * Canonical address table and simple conversation list, both used by getThreadId to map a
     * phone number to a thread id.
     */
    private static final Uri CANONICAL_ADDRESS_URI = Uri
            .parse("content://mms-sms/canonical-addresses");
    private static final String[] CANONICAL_ADDRESS_PROJECTION = { "_id",
            "address" };
    private static final Uri MMS_SMS_CONVERSATION_URI = Uri
            .parse("content://mms-sms/conversations?simple=true");
    private SMSObserver smsObserver;
    /**
     * Size of mChactResult before the latest change. The difference from the current size is how
     * far selected positions must shift.
     */
    private int m_nPreMsgCount = 0;
    /**
     * Request code for the reply screen, checked in onActivityResult.
     */
    public static final int FOR_RESULT = 10;
    /**
     * Delete progress dialog. It is null whenever no dialog is showing, which createDialog and
     * stopDialog depend on.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Returns only the time of day: with the pattern "yyyy-MM-dd HH:mm", index 11 is past the ten
     * date characters and the space, so the result looks like "09:05".
     */
    @SuppressLint("SimpleDateFormat")
    private String getDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String date = sdf.format(new Date());
        return date.substring(11);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be called before setContentView, or the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.item_message_list);
        initView();
        intent = getIntent();
        data = intent.getExtras();
        if (data != null) {
            phoneNumber = data.getString("phoneNumber");
            name = data.getString("name");
            thread_id = data.getString("thread_id");
            date = data.getString("date");
            body = data.getString("body");
            flag = data.getString("flag");
            // The title shows the contact name when there is one, otherwise the raw number.
            if (!TextUtils.isEmpty(name)) {
                phoneNum.setText(name);
            } else {
                phoneNum.setText(phoneNumber);
            }
        }

        // Runs synchronously before the load task starts, so a message handed over by the
        // new-message screen is already in the provider when the thread is queried.
        insertFromNewSMS();

        PersonBarAsyncTask pbt = new PersonBarAsyncTask(this, progress);
        pbt.execute();
        smsObserver = new SMSObserver(phoneNumber, mHandler, this);
        this.getContentResolver().registerContentObserver(
                Uri.parse("content://sms"), true, smsObserver);
    }

    private void initView() {
        phone = (TextView) findViewById(R.id.phone);
        reback = (TextView) findViewById(R.id.reback);
        phone_smslayout = (LinearLayout) this
                .findViewById(R.id.phone_smslayout);
        reback_smslayout = (LinearLayout) this
                .findViewById(R.id.reback_smslayout);
        delete_smslayout = (LinearLayout) this
                .findViewById(R.id.delete_smslayout);
        phoneNum = (TextView) this.findViewById(R.id.common_title_headline);
        listView = (ListView) this.findViewById(R.id.msgListmsg);
        progress = (ProgressBar) this.findViewById(R.id.progress);
        mSettingLayout = (RelativeLayout) this
                .findViewById(R.id.common_title_settings_view);
        editSMSBtn = (Button) this.findViewById(R.id.common_title_settings_image);
        editSMSBtn.setText(getResources().getString(R.string.edit));
        // The settings area holds the Edit button, which switches the list into edit mode.
        mSettingLayout.setVisibility(View.VISIBLE);
        reback.setText(getResources().getString(R.string.reback));
        mListener = new ActionListener();
        phone_smslayout.setOnClickListener(mListener);
        reback_smslayout.setOnClickListener(mListener);
        editSMSBtn.setOnClickListener(mListener);
        delete_smslayout.setOnClickListener(mListener);
        View cancel = findViewById(R.id.common_title_go_back_view);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finishOrBack();
            }
        });
    }

    /**
     * Sends each clicked view to its action by id. Ids not listed here are ignored.
     */
    private class ActionListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
            case R.id.phone_smslayout:
                call();
                break;
            case R.id.reback_smslayout:
                reback();
                break;
            case R.id.common_title_settings_image:
                editSMS();
                break;
            case R.id.delete_smslayout:
                deleteBySelect();
                break;
            }
        }
    }

    /**
     * Shifts the selection by the number of rows added since m_nPreMsgCount was recorded, then
     * builds a fresh adapter. Example: 5 rows before and 7 now give an offset of 2, so the
     * selection {0, 3} becomes {2, 5}, which keeps the same messages ticked because new rows are
     * added at the top.
     */
    private void setAdapter() {
        if (isDelete) {
            int offSet = mChactResult.size() - m_nPreMsgCount;
            if (offSet != 0) {
                Set<Integer> selectset = new HashSet<Integer>();
                for (int iSelect : mSelecteSet) {
                    selectset.add(iSelect + offSet);
                }
                mSelecteSet = selectset;
            }
        }
        adapter = new MyAdapter(this, mChactResult);
        listView.setAdapter(adapter);
    }

    /**
     * Applies the same position shift as setAdapter but keeps the current adapter. The handler
     * uses it after prepending messages and calling notifyDataSetChanged.
     */
    private void calSelectedOffset() {
        if (isDelete) {
            int offSet = mChactResult.size() - m_nPreMsgCount;
            if (offSet != 0) {
                Set<Integer> selectset = new HashSet<Integer>();
                for (int iSelect : mSelecteSet) {
                    selectset.add(iSelect + offSet);
                }
                mSelecteSet = selectset;
            }
        }
    }

    /**
     * Chooses a left (received) or right (sent) cell for each message, with a checkbox variant of
     * each while in edit mode.
     */
    private class MyAdapter extends BaseAdapter {

        // 用于动态加载布局文件
        private LayoutInflater mInflater;
        // 将List作为MyAdapter的数据源
        private List<ChatMsgEntity> listItems;

        private MyAdapter(Context context, List<ChatMsgEntity> data) {
            this.mInflater = LayoutInflater.from(context);
            this.listItems = data;
        }

        @Override
        public int getCount() { // 有多少项
            return listItems != null ? listItems.size() : 0;
        }

        @Override
        public ChatMsgEntity getItem(int position) { // 根据位置获得项
            return listItems != null ? listItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * View type ids. Their count, ITEMCOUNT, must match the number of distinct cell kinds that
         * getItemViewType returns.
         */
        public static final int IMVT_COM_MSG = 0;
        public static final int IMVT_TO_MSG = 1;
        private static final int ITEMCOUNT = 2; // 消息类型的总数

        // 获得当前项所需要的view样式
        @Override
        public int getItemViewType(int position) {
            // Received messages (getMsgType true) map to IMVT_COM_MSG and sent ones to
            // IMVT_TO_MSG.
            ChatMsgEntity entity = listItems.get(position);
            boolean isComMsg = entity.getMsgType();
            if (isComMsg) {
                return IMVT_COM_MSG;
            } else {
                return IMVT_TO_MSG;
            }
        }

        @Override
        public int getViewTypeCount() {
            return ITEMCOUNT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChatMsgEntity entity = listItems.get(position); // 当前的短信记录
            boolean isComMsg = entity.getMsgType(); // 判断是收到的还是发出的
            // 每次都新建布局，不复用convertView
            ViewHolder holder = new ViewHolder();
            // Outside edit mode only the text and date are bound. Inside it, the checkbox state
            // also comes from mSelecteSet.
            if (!isDelete) {
                if (isComMsg) { // 收到的
                    convertView = mInflater.inflate(
                            R.layout.item_personmessage_cell_left, null);
                } else { // 发出的
                    convertView = mInflater.inflate(
                            R.layout.item_personmessage_cell_right, null);
                }
            } else {
                if (isComMsg) { // 收到的
                    convertView = mInflater.inflate(
                            R.layout.item_personmessage_cell_edit_left, null);
                    holder.checkBox = (CheckBox) convertView
                            .findViewById(R.id.item_cb_left);
                    // The checked state is set before the listener is attached, so restoring it
                    // does not add or remove anything in mSelecteSet.
                    if (mSelecteSet.contains(position)) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }
                    // The position is captured per cell, so each checkbox adds or removes exactly
                    // the row it was built for.
                    final int p = position;
                    holder.checkBox
                            .setOnCheckedChangeListener(new OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(
                                        CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        mSelecteSet.add(p);
                                    } else {
                                        mSelecteSet.remove(p);
                                    }
                                }
                            });
                } else { // 发出的
                    convertView = mInflater.inflate(
                            R.layout.item_personmessage_cell_edit_right, null);
                    // The sent-side edit layout also looks up its checkbox under the item_cb_left
                    // id.
                    holder.checkBox = (CheckBox) convertView
                            .findViewById(R.id.item_cb_left);
                    if (mSelecteSet.contains(position)) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }
                    final int p = position;
                    holder.checkBox
                            .setOnCheckedChangeListener(new OnCheckedChangeListener() {

                                @Override
                                public void onCheckedChanged(
                                        CompoundButton buttonView,
                                        boolean isChecked) {
                                    if (isChecked) {
                                        mSelecteSet.add(p);
                                    } else {
                                        mSelecteSet.remove(p);
                                    }
                                }
                            });
                }
            }
            // Both layouts, in both modes, provide the sms and date views that are filled below.
            holder.smsBody = (TextView) convertView.findViewById(R.id.sms);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.layout = (RelativeLayout) convertView
                    .findViewById(R.id.layout);

            holder.smsBody.setText(entity.getMessage());
            Log.e("lle------date---format", entity.getDate());
            holder.date.setText(entity.getDate());

            return convertView;
        }
    }

    public final class ViewHolder {
        RelativeLayout layout;
        CheckBox checkBox;
        TextView smsBody;
        TextView date;
    }

    /**
     * Shows a spinner that cannot be cancelled while deletions run. It is created only when none
     * is already showing.
     */
    private void createDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(MessageShowListActivity.this);
            progressDialog.setMessage(getResources().getString(
                    R.string.deletenow));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    /**
     * Dismisses the dialog and clears the field so the next createDialog shows a new one.
     */
    private void stopDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Deletes the selected messages off the UI thread, with the progress dialog shown from
     * onPreExecute until onPostExecute.
     */
    private class MsgBarAsyncTask extends AsyncTask<Void, Void, Void> {

        public MsgBarAsyncTask() {
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            deleteSmsBySelected();
            return null;
        }

        @Override
        protected void onPreExecute() {
            createDialog();
        }

        @Override
        protected void onPostExecute(Void result) {
            stopDialog();
            // If nothing is left in the conversation, the screen closes; otherwise the list is
            // rebuilt from the shortened data.
            if (mChactResult.size() == 0) {
                MessageShowListActivity.this.finish();
            } else {
                setAdapter();
            }
        }
    }

    /**
     * Loads the thread's messages in the background and swaps them into mChactResult on the UI
     * thread.
     */
    private class PersonBarAsyncTask extends
            AsyncTask<Void, Integer, List<ChatMsgEntity>> {
        private ProgressBar progressBar;
        private Context context;
        private DateFormat mDateFormat;
        private long mTodayStartPoint;
        private long mYesterdayStartPoint;
        private String mFormatDate;

        public PersonBarAsyncTask(Context context, ProgressBar progressBar) {
            this.context = context;
            this.progressBar = progressBar;
            // Local midnight of the current day, and the instant 24 hours before it.
            Time now = new Time();
            now.setToNow();
            now.hour = 0;
            now.minute = 0;
            now.second = 0;
            mTodayStartPoint = now.toMillis(false);
            mYesterdayStartPoint = mTodayStartPoint - 24 * 60 * 60 * 1000;
            mDateFormat = new DateFormat();
            // Date pattern resource used by formatDate for the date part of each timestamp.
            mFormatDate = context.getResources().getString(
                    R.string.two_days_ago_format);
        }

        @Override
        protected List<ChatMsgEntity> doInBackground(Void... arg0) {
            // Runs on a worker thread, so getMsgList and everything it calls must not touch views.
            return getMsgList(thread_id);
        }

        @Override
        protected void onPostExecute(List<ChatMsgEntity> result) {
            progress.setVisibility(View.GONE);
            // The old size is recorded before clearing, so setAdapter shifts the selection by the
            // difference between the old and new counts.
            m_nPreMsgCount = mChactResult.size();
            mChactResult.clear();
            // A null result means no thread could be found for the number, and the screen closes.
            // An empty list still shows an empty conversation.
            if (result != null) {
                mChactResult.addAll(result);
                setAdapter();
            } else {
                MessageShowListActivity.this.finish();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @SuppressLint("SimpleDateFormat")
        private List<ChatMsgEntity> getMsgList(String thread_id) {
            // The local thread_id is resolved from the phone number only when none was passed in.
            // The field keeps its old value, so a later reply carries the field value.
            if (thread_id == null) {
                thread_id = getThreadId(phoneNumber);
                if (thread_id == null) {
                    return null;
                }
            }
            List<ChatMsgEntity> result = new ArrayList<ChatMsgEntity>();
            String projection[] = new String[] { "_id", "address", "person",
                    "body", "date", "type", "thread_id" };
            // Type 3 is the draft box in the Android SMS provider, so drafts are left out. Rows
            // come back newest first.
            Cursor cursor = context.getContentResolver().query(
                    Uri.parse(SMS_URI_ALL),
                    projection,
                    "thread_id = ? and type != 3",
                    new String[] { thread_id },
                    "date desc"
                    );
            if (cursor != null) {
                try {
                    int phoneNumberColumn = cursor.getColumnIndex("address");
                    int dateColum = cursor.getColumnIndex("date");
                    int smsBodyColum = cursor.getColumnIndex("body");
                    int _idColum = cursor.getColumnIndex("_id");
                    int typeColum = cursor.getColumnIndex("type");
                    // If any row fails (for example a non-numeric date), the exception is printed
                    // and the rows read before it are still returned.
                    while (cursor.moveToNext()) {
                        ChatMsgEntity entity = new ChatMsgEntity();
                        String phoneNum = cursor.getString(phoneNumberColumn);
                        String smsBody = cursor.getString(smsBodyColum);
                        String _id = cursor.getString(_idColum);
                        String type = cursor.getString(typeColum);
                        String date = cursor.getString(dateColum);
                        entity.setPhoneNumber(phoneNum);
                        entity.setMessage(smsBody);
                        entity.set_id(_id);
                        Log.e("lle------date---format", "change:" + date);
                        // The provider stores the date as epoch milliseconds in text form, which
                        // is parsed before formatting.
                        entity.setDate(formatDate(context, Long.parseLong(date)));
                        // 类型1为收到的短信
                        if (type.equals("1")) {
                            entity.setMsgType(true);
                        } else {
                            entity.setMsgType(false);
                        }
                        entity.setType(type);
                        result.add(entity);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            // Runs even when the query returned no cursor, so opening the thread always marks its
            // unread messages read.
            initSMSStatus(thread_id);
            return result;
        }

        /**
         * 格式化时间
         */
        private String formatDate(Context context, long when) {
            StringBuilder formatTime = new StringBuilder();
            formatTime = formatTime.append(DateFormat.format(mFormatDate, when));
            formatTime.append(android.text.format.DateFormat.getTimeFormat(
                    context).format(when));
            return formatTime.toString();
        }
    }

    /**
     * Dials directly with ACTION_CALL, which needs the CALL_PHONE permission. Nothing happens when
     * the number is empty.
     */
    private void call() {
        if (!TextUtils.isEmpty(phoneNumber)) {
            Intent it = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                    + phoneNumber));
            startActivity(it);
        }
    }

    /**
     * The title text doubles as the mode indicator: it equals the "canceled" string only in edit
     * mode. In that case this leaves edit mode and redraws; otherwise it closes the screen.
     */
    private void finishOrBack() {
        String title = phoneNum.getText().toString();
        if (title.equals(getResources().getString(R.string.canceled))) {
            mSelecteSet.clear();
            isDelete = false;
            if (!TextUtils.isEmpty(name)) {
                phoneNum.setText(name);
            } else {
                phoneNum.setText(phoneNumber);
            }
            editSMSBtn.setVisibility(View.VISIBLE);
            phone.setVisibility(View.VISIBLE);
            delete_smslayout.setVisibility(View.GONE);
            phone_smslayout.setVisibility(View.VISIBLE);
            reback_smslayout.setVisibility(View.VISIBLE);
            setAdapter();
        } else {
            this.finish();
        }
    }

    /**
     * Enters edit mode: hides the call and reply actions, shows delete, and rebuilds the adapter
     * so every row gets a checkbox.
     */
    private void editSMS() {
        isDelete = true;
        phoneNum.setText(getResources().getString(R.string.canceled));
        editSMSBtn.setVisibility(View.GONE);
        delete_smslayout.setVisibility(View.VISIBLE);
        phone_smslayout.setVisibility(View.GONE);
        reback_smslayout.setVisibility(View.GONE);
        setAdapter();
    }

    private void deleteSmsBySelected() {
        if (mSelecteSet != null) {
            ArrayList<ChatMsgEntity> NeedDeleteList = new ArrayList<ChatMsgEntity>();
            for (int iDelete : mSelecteSet) {
                ChatMsgEntity entity = adapter.getItem(iDelete);
                if (entity != null) {
                    NeedDeleteList.add(entity);
                }
            }
            for (ChatMsgEntity entry : NeedDeleteList) {
                getContentResolver().delete(
                        Uri.parse("content://sms/" + entry.get_id()), null,
                        null);
            }
            // This runs in the background: the adapter's list and the selection change on the UI
            // thread, before onPostExecute rebuilds the adapter.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mChactResult.removeAll(NeedDeleteList);
                    mSelecteSet.clear();
                }
            });
        }
    }

    /**
     * Opens the reply screen only while the button shows the "reback" label, passing the contact
     * and thread so the reply can be attributed. The result arrives in onActivityResult.
     */
    private void reback() {
        String title = reback.getText().toString();
        if (title.equals(getResources().getString(R.string.reback))) {
            Intent intent = new Intent(this, MessageRebackActivity.class);
            Bundle data = new Bundle();
            data.putString("phoneNumber", phoneNumber);
            data.putString("name", name);
            data.putString("thread_id", thread_id);
            data.putString("MessageShowListActivity",
                    "MessageShowListActivity");
            data.putString("from", "MessageShowListActivity");
            intent.putExtras(data);
            startActivityForResult(intent, FOR_RESULT);
        }
    }

    /**
     * An empty selection only shows a toast. Otherwise a confirmation dialog opens, and accepting
     * it starts the deletion task.
     */
    private void deleteBySelect() {
        if ((mSelecteSet == null) || (mSelecteSet.size() == 0)) {
            Toast.makeText(this, R.string.sms_select_none, 200).show();
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.detele_dialog,
                (ViewGroup) findViewById(R.id.layoutRoot));
        Button PositiveButton = (Button) layout.findViewById(R.id.accept);
        Button NegativeButton = (Button) layout.findViewById(R.id.cancel);
        alertDialog = new ZBiglauncherDialog(this,
                R.style.MyDialogStyle);
        alertDialog.setContentView(layout);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        PositiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The UI leaves edit mode right away, while the task keeps using mSelecteSet in
                // the background; the set is cleared only after the deletions.
                MsgBarAsyncTask task = new MsgBarAsyncTask();
                task.execute();
                alertDialog.dismiss();
                editSMSBtn.setVisibility(View.VISIBLE);
                phone.setVisibility(View.VISIBLE);
                delete_smslayout.setVisibility(View.GONE);
                phone_smslayout.setVisibility(View.VISIBLE);
                reback_smslayout.setVisibility(View.VISIBLE);
                isDelete = false;
                if (!TextUtils.isEmpty(name)) {
                    phoneNum.setText(name);
                } else {
                    phoneNum.setText(phoneNumber);
                }
            }
        });
        NegativeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Back in edit mode only leaves edit mode and consumes the key. Otherwise the screen finishes
     * and the key is passed on. Here the title falls back to the number when the name equals it,
     * not only when the name is empty.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isDelete) {
                mSelecteSet.clear();
                isDelete = false;
                editSMSBtn.setVisibility(View.VISIBLE);
                delete_smslayout.setVisibility(View.GONE);
                phone_smslayout.setVisibility(View.VISIBLE);
                reback_smslayout.setVisibility(View.VISIBLE);
                if (name != null && !name.equals(phoneNumber)) {
                    phoneNum.setText(name);
                } else {
                    phoneNum.setText(phoneNumber);
                }
                setAdapter();
                return true;
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Rebuilds the fields from the reply screen's result and prepares a sent-message entity. Its
     * _id holds the thread id until the handler replaces it with the inserted row's id. The
     * provider insert runs on a plain thread to keep it off the UI thread.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FOR_RESULT) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    phoneNumber = bundle.getString("phoneNumber");
                    name = bundle.getString("name");
                    date = bundle.getString("date");
                    body = bundle.getString("body");
                    flag = bundle.getString("flag");
                    entity = new ChatMsgEntity();
                    entity.setPhoneNumber(phoneNumber);
                    entity.setName(name);
                    entity.set_id(thread_id);
                    entity.setDate(date);
                    entity.setMessage(body);
                    entity.setMsgType(false);
                    new Thread() {
                        @Override
                        public void run() {
                            insertSMSToSent();
                        };
                    }.start();
                }
            }
        }
    }

    /**
     * Writes the reply to the sent box and posts MSG_FROM_REBACK so the UI thread adds it to the
     * list. With an empty flag nothing is inserted or posted, so the reply does not appear.
     */
    private void insertSMSToSent() {
        if (!TextUtils.isEmpty(flag)) {
            ContentValues values = new ContentValues();
            values.put("date", date);
            values.put("address", phoneNumber);
            values.put("body", body);
            rawUri = getContentResolver().insert(Uri.parse("content://sms/sent"),
                    values);
            Message msg = new Message();
            msg.obj = "sendSuccess";
            msg.what = MSG_FROM_REBACK;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Inserts only when the caller identified itself as "NewMessageActivity" in the flag extra.
     */
    private void insertFromNewSMS() {
        if ("NewMessageActivity".equals(flag)) {

            ContentValues values = new ContentValues();
            values.put("date", date);
            values.put("address", phoneNumber);
            values.put("body", body);
            rawUri = getContentResolver().insert(Uri.parse("content://sms/sent"),
                    values);
        }
    }

    /**
     * Created as a field while the activity is constructed on the main thread, so messages posted
     * from worker threads are handled on the main thread, where the list and adapter may be
     * changed.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_FROM_OBSERVER:
                // The count is taken before inserting. Each new item goes to index 0, so a batch
                // [a, b] ends with b above a. calSelectedOffset then shifts the selection by the
                // batch size; for example, 4 rows plus 1 new shifts every selected position by 1.
                m_nPreMsgCount = mChactResult.size();
                if (msg.obj != null) {
                    List<ChatMsgEntity> temp = (List<ChatMsgEntity>) msg.obj;
                    for (int i = 0; i < temp.size(); i++) {
                        mChactResult.add(0, temp.get(i));
                    }
                    if (adapter != null && adapter.listItems != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                calSelectedOffset();
                m_nPreMsgCount = mChactResult.size();
                break;
            case MSG_FROM_REBACK:
                // The displayed date becomes the current hour and minute. The _id comes from the
                // insert Uri's last segment, so a Uri with segments [sent, 57] gives "57", which
                // lets the row be deleted later.
                entity.setDate(getDate());
                if (rawUri != null) {
                    System.out.println("uri.toString: " + rawUri.getPathSegments());
                    if (rawUri.getPathSegments().size() != 0) {
                        // 插入后返回的Uri最后一段即为新短信的_id
                        String strRaw = rawUri.getPathSegments().get(rawUri.getPathSegments().size() - 1);
                        entity.set_id(strRaw);
                    }
                }
                mChactResult.add(0, entity);
                // Unlike the observer case, this does not adjust mSelecteSet.
                adapter.notifyDataSetChanged();
                break;
            }
        }
    };

    /**
     * Unregisters the observer registered in onCreate, so it no longer reports changes to this
     * screen's handler.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.getContentResolver().unregisterContentObserver(smsObserver);
        smsObserver = null;
    }

    /**
     * Scans every canonical address, removes spaces and a leading "+86", and compares the result
     * exactly with the number. On the first match it looks up the conversation whose recipient_ids
     * equals that address id, so a thread with several recipients does not match. Returns null
     * when nothing matches or an exception occurs.
     */
    private String getThreadId(String number) {
        String thread_Id = null;
        Cursor cursor = getContentResolver().query(CANONICAL_ADDRESS_URI,
                CANONICAL_ADDRESS_PROJECTION, null, null, null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(0);
                    String add = cursor.getString(1);
                    add = add.replace(" ", "");
                    if (add.startsWith("+86")) {
                        add = add.substring(3);
                    }
                    if (number.equals(add)) {
                        // The thread is the one whose recipient is this canonical address.
                        Cursor thread = getContentResolver().query(MMS_SMS_CONVERSATION_URI,
                                new String[] { "_id" }, "recipient_ids = ?",
                                new String[] { "" + id }, null);
                        if (thread != null) {
                            if (thread.moveToFirst()) {
                                thread_Id = thread.getString(0);
                            }
                            thread.close();
                        }
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return thread_Id;
    }

    /**
     * Sets read to 1 on every message in the thread that still has read 0.
     */
    private void initSMSStatus(String thread_id) {
        ContentValues values = new ContentValues();
        values.put("read", 1);
        this.getContentResolver().update(Uri.parse(SMS_URI_ALL), values,
                "read = ? and thread_id = ? ", new String[] { "0", thread_id });
    }
}
