/*
 * Activity that lists the SMS messages of one conversation. MessageQueryAsyncTask queries the sms
 * content provider, off the main thread, for rows whose thread_id equals mThreadID, newest first.
 * onPostExecute rebuilds mMessageData from the cursor through createMessageItem and then notifies
 * mMessageAdapter. MessageChangeObserver turns each content-change notification into a
 * DATA_CHANGED message, and MessageHandler answers it by starting a new query, so a change reloads
 * the whole list instead of updating one row.
 */
package cn.dradaria.zbiglauncher.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import cn.dradaria.zbiglauncher.R;

import java.util.LinkedList;
import java.util.List;

public class MessageListActivity extends Activity {

    private final static Uri MESSAGE_URI = Uri.parse("content://sms");
    /**
     * Column order is date, type, body, _id; cursor indexes refer to this order.
     */
    private final static String[] MESSAGE_PROJECTION = {"date", "type", "body", "_id"};
    /**
     * These indexes must match the position of each column in MESSAGE_PROJECTION; for example,
     * BODY_INDEX 2 is the third name, body.
     */
    private final static int ID_INDEX = 3, TYPE_INDEX = 1, DATE_INDEX = 0, BODY_INDEX = 2;
    /**
     * The single placeholder is filled with the thread id passed as the first parameter of the
     * query task.
     */
    private final static String MESSAGE_SELECTION = "thread_id=?";
    private final static String MESSAGE_SORT_ORDER = "date DESC";
    /**
     * Message code shared by the observer, which sends it, and the handler, which starts a query
     * on it.
     */
    private final static int DATA_CHANGED = 0x58;

    private ContentResolver mContentResolver;
    private ListView mMessageList;
    private MessageChangeObserver mMessageObserver;
    private MessageHandler mMessageHandler;
    private List<MessageItem> mMessageData;
    private MessageListAdapter mMessageAdapter;
    private int mThreadID;
    private String mDisplayName, mPhoneNum;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContentResolver = getContentResolver();

        setContentView(R.layout.message_list);
        initView();
    }

    private void initView() {

    }

    /**
     * A null cursor leaves the list unchanged. Otherwise the list is cleared and refilled, so each
     * query replaces the earlier result. Every item gets the same mDisplayName, and the cursor is
     * closed here after reading.
     */
    private void createMessageItem(Cursor cursor) {
        if (cursor != null) {
            if (mMessageData == null) {
                mMessageData = new LinkedList<MessageItem>();
            }
            mMessageData.clear();
            while (cursor.moveToNext()) {
                MessageItem item = new MessageItem();
                String content = cursor.getString(BODY_INDEX);
                long date = cursor.getLong(DATE_INDEX);
                int type = cursor.getInt(TYPE_INDEX);
                int id = cursor.getInt(ID_INDEX);
                item.setContent(content);
                item.setDate(date);
                item.setType(type);
                item.setID(id);
                item.setName(mDisplayName);

                mMessageData.add(item);
            }
            cursor.close();
        }
    }

    /**
     * Each DATA_CHANGED starts a new task, since an AsyncTask instance can be executed only once.
     */
    private class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DATA_CHANGED:
                    new MessageQueryAsyncTask()
                            .execute(new Integer[] {
                                mThreadID
                            });
                    break;
            }
        }
    }

    /**
     * Sends every change through the handler given to the constructor, so the reload starts on
     * that handler's thread and not inside the notification callback.
     */
    private class MessageChangeObserver extends ContentObserver {
        private Handler mHandler;

        public MessageChangeObserver(Handler handler) {
            super(handler);
            mHandler = handler;
        }

        /**
         * Forwards every notification, whoever made the change.
         */
        public void onChange(boolean selfChange) {
            mHandler.sendEmptyMessage(DATA_CHANGED);
        }
    }

    private class MessageListAdapter extends BaseAdapter {

        public int getCount() {
            return 0;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0L;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }
    }

    private class MessageQueryAsyncTask extends AsyncTask<Integer, Void, Cursor> {

        /**
         * Runs off the main thread; the thread id is turned into its string form for the selection
         * argument, and the cursor is left open for onPostExecute.
         */
        protected Cursor doInBackground(Integer... param) {
            Cursor cursor = mContentResolver.query(MESSAGE_URI, MESSAGE_PROJECTION,
                    MESSAGE_SELECTION, new String[] {
                        String.valueOf(param[0])
                    }, MESSAGE_SORT_ORDER);
            return cursor;
        }

        /**
         * Runs on the main thread, so the list rebuild and the adapter notification happen where
         * views may be touched.
         */
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            createMessageItem(cursor);
            mMessageAdapter.notifyDataSetChanged();
        }

    }
}
