/*
 * Shows the device call log as one row per phone number, newest first, where a tap dials the
 * number and a long press deletes all its calls. getPersonRecord reads the call log and contacts.
 * RecordBarAsyncTask runs it off the main thread when the view is built and on every resume, and
 * mHandler receives lists that RecordObserver builds after call log changes. Both paths copy the
 * result into the one ThreadsListResult that MyAdapter reads, then refreshListView switches
 * between the list and the empty-state layout. The observer is registered when the view is built
 * and unregistered when the view is destroyed.
 */
package cn.dradaria.zbiglauncher.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.zbiglauncher.R;
import cn.dradaria.zbiglauncher.model.CallLogThreadsInfo;
import cn.dradaria.zbiglauncher.model.CallLogThreadsInfo.CallLogItemInfo;
import cn.dradaria.zbiglauncher.model.RecordObserver;
import cn.dradaria.zbiglauncher.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The lint suppression covers the constructor that takes a Context. When the system recreates the
 * fragment it uses the no-argument constructor, so onAttach sets mContext and mInflater again.
 */
@SuppressLint("ValidFragment")
public class RecordFragment extends Fragment
{
    /**
     * One instance is shared by the adapter, mHandler, the load task and the click handlers.
     * Updates go through replace so every holder of this reference sees the new rows.
     */
    private CallLogThreadsInfo ThreadsListResult = null;
    /**
     * MyAdapter.getView uses this to inflate rows.
     */
    private LayoutInflater mInflater;
    private ListView recordList;
    private MyAdapter adapter;
    private static final String TAG = "RecordFragment";

    /**
     * onCreate's updateMissedCall needs this, and onAttach sets it; the fragment lifecycle calls
     * onAttach before onCreate.
     */
    private Context mContext;

    private ProgressBar progress;
    private RecordObserver recordObserver;
    private RecordBarAsyncTask recordTask;

    private RelativeLayout mListEmptyLayout;

    public RecordFragment()
    {

    }

    public RecordFragment(Context context)
    {
        mContext = context;
        this.mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        mContext = activity;
        this.mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The adapter starts empty here and gets its rows when the first RecordBarAsyncTask finishes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ThreadsListResult = new CallLogThreadsInfo();
        adapter = new MyAdapter(ThreadsListResult);
        updateMissedCall();
    }

    /**
     * Clears the new flag on every call log row that has it, so missed calls count as seen once
     * this screen is created. The content resolver update runs on its own thread to keep the
     * database write off the main thread.
     */
    private void updateMissedCall()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ContentValues values = new ContentValues(1);
                values.put(CallLog.Calls.NEW, 0);
                mContext.getContentResolver().update(CallLog.Calls.CONTENT_URI, values, "new = 1", null);
            }
        }).start();

    }

    /**
     * Reloads the list on every return to the screen. The first time the view is built, initView
     * has already started a load, so two tasks run and whichever finishes last sets the list.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // A new task object is needed each time because an AsyncTask instance can be executed only
        // once.
        recordTask = new RecordBarAsyncTask(mContext);
        recordTask.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.item_phonerecord_layout, null, false);
        initView(view);

        return view;
    }

    /**
     * Saves nothing, so the list always comes from a fresh call log load.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {

    }

    /**
     * Wires the empty-state views and registers an observer that reports to mHandler, so later
     * call log changes reach the list. It then starts the first load and attaches click handlers
     * that pass the row position to call and deleteRecord.
     */
    private void initView(View view)
    {
        this.recordList = (ListView)view.findViewById(R.id.recordlist);
        mListEmptyLayout = (RelativeLayout)view.findViewById(R.id.list_empty);
        ImageView mListEmptyIcon = (ImageView)view.findViewById(R.id.list_empty_icon);
        TextView mListEmptyText = (TextView)view.findViewById(R.id.list_empty_text);
        mListEmptyText.setText(R.string.no_record);
        mListEmptyIcon.setBackgroundResource(R.drawable.empty_list);

        recordObserver = new RecordObserver(mContext, mHandler);

        registerObserver();

        this.progress = (ProgressBar)view.findViewById(R.id.progress);
        recordTask = new RecordBarAsyncTask(mContext);
        recordTask.execute();
        this.recordList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                call(position);

            }
        });

        this.recordList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Returning true consumes the long press so the normal click does not also fire.
                deleteRecord(position);
                return true;
            }
        });

    }

    /**
     * Call this after every change to ThreadsListResult, because notifying the adapter alone does
     * not switch between the list and the empty layout.
     */
    private void refreshListView()
    {
        if (adapter.getCount() <= 0)
        {
            recordList.setVisibility(View.GONE);
            mListEmptyLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            mListEmptyLayout.setVisibility(View.GONE);
            recordList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The no-argument Handler constructor binds this handler to the looper of the thread that
     * constructs the fragment, and that thread handles these messages. Messages whose obj is null
     * are ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            if (msg.obj != null)
            {
                CallLogThreadsInfo r = (CallLogThreadsInfo)msg.obj;
                ThreadsListResult.replace(r);
                adapter.notifyDataSetChanged();
                refreshListView();
            }
        }

    };

    /**
     * Passing true also reports changes to URIs under the call log URI, such as a single row, to
     * recordObserver.
     */
    private void registerObserver()
    {

        mContext.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true,
                recordObserver);
    }

    @Override
    public void onDestroyView()
    {

        super.onDestroyView();
        unregisterObserver();
    }

    /**
     * Clearing the field means a later initView builds and registers a fresh observer rather than
     * reusing this one.
     */
    private void unregisterObserver()
    {
        mContext.getContentResolver().unregisterContentObserver(recordObserver);
        recordObserver = null;
    }

    /**
     * Reaches android.os.ServiceManager through reflection and returns the binder registered under
     * name. If the class is missing it returns null at once. If the method is missing or the call
     * fails, the error is logged and the result is also null.
     */
    private static IBinder checkService(String name)
    {

        Class<?> mClass = null;
        Method mMethod = null;
        try {
            mClass = Class.forName("android.os.ServiceManager");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "not found android.os.ServiceManager");
            return null;
        }

        try {
            mMethod = mClass.getDeclaredMethod("checkService", String.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Log.e(TAG, "NoSuchMethodException:getService");
        }

        IBinder mIb = null;
        try {
            mIb = (IBinder) mMethod.invoke(mClass.newInstance(), name);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }

        return mIb;
    }

    /**
     * Returns a square copy in which everything outside the inscribed circle is transparent. A
     * landscape source is cut to its centred square: 100x60 gives clip 20, source columns 20 to
     * 80, and a 60x60 output with radius 30. A portrait or square source keeps its top square, so
     * 60x100 uses rows 0 to 60.
     */
    public Bitmap toRoundBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float roundPx;
        float left,top,right,bottom,dst_left,dst_top,dst_right,dst_bottom;
        if (width <= height) {
            roundPx = width / 2;
            top = 0;
            bottom = width;
            left = 0;
            right = width;
            height = width;
            dst_left = 0;
            dst_top = 0;
            dst_right = width;
            dst_bottom = width;
        } else {
        	roundPx = height / 2;
        	float clip = (width - height) / 2;
        	left = clip;
        	right = width - clip;
        	top = 0;
        	bottom = height;
        	width = height;
        	dst_left = 0;
        	dst_top = 0;
        	dst_right = height;
        	dst_bottom = height;
        }
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        final Rect src = new Rect((int)left, (int)top, (int)right, (int)bottom);
        final Rect dst = new Rect((int)dst_left, (int)dst_top, (int)dst_right, (int)dst_bottom);
        final RectF rectF = new RectF(dst);
        paint.setAntiAlias(true);
        // Starting from a fully transparent canvas keeps the pixels outside the circle clear.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        // A rounded rectangle whose radius is half its side is a circle. Only its alpha matters,
        // since SRC_IN then keeps source pixels only where this shape was drawn.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, dst, paint);
        return output;
    }

    /**
     * which is the list position from the long press. The numbers are read before the dialog opens.
     * The entry is removed from memory first so the list updates at once.
     */
    private void deleteRecord(final int which)
    {
        // Every stored form of the number that the entry groups, e.g. "+8610086" and "10086".
        final String[] numbers = ThreadsListResult.get(which).numbers.toArray(new String[0]);
        new ZBiglauncherAlertDialog.Builder(mContext)
                .setTitle(R.string.app_add_del)
                .setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.app_add_pos,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                ThreadsListResult.remove(which);
                                adapter.notifyDataSetChanged();
                                new Thread()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Deletes every call log row with these numbers, not
                                        // only the one shown, on a worker thread.
                                        mContext.getContentResolver().delete(
                                                CallLog.Calls.CONTENT_URI,
                                                CallLog.Calls.NUMBER + " IN (" + TextUtils.join(",",
                                                        Collections.nCopies(numbers.length, "?")) + ")",
                                                numbers);
                                    }

                                }.start();
                                // This runs before the background delete finishes, so removing the
                                // last row shows the empty layout at once. The observer later
                                // delivers the list rebuilt from the call log.
                                refreshListView();
                            }

                        }).setNegativeButton(R.string.app_add_quit, null).show();
    }

    /**
     * Dials the number stored at this position. ACTION_CALL places the call without a confirmation
     * screen and needs the call phone permission.
     */
    private void call(int which)
    {
        String phoneNumber = ThreadsListResult.getNum(which);
        // Uri.fromParts escapes the number, so characters such as '#' survive in the tel URI.
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNumber, null));
        mContext.startActivity(callIntent);
    }

    /**
     * Reads rows straight from the shared CallLogThreadsInfo, so callers must call
     * notifyDataSetChanged after changing it.
     */
    private final class MyAdapter extends BaseAdapter
    {
        private CallLogThreadsInfo mThreads = null;
        /**
         * Local midnight at the start of the day the adapter was built. formatDate labels calls
         * relative to this value.
         */
        private long mTodayStartPoint;
        private long mYesterdayStartPoint;

        public MyAdapter(CallLogThreadsInfo list)
        {
            mThreads = list;
            Time time = new Time();
            time.setToNow();
            time.hour = 0;
            time.minute = 0;
            time.second = 0;
            mTodayStartPoint = time.toMillis(false);
            mYesterdayStartPoint = mTodayStartPoint - DateUtils.DAY_IN_MILLIS;
        }

        @Override
        public int getCount()
        {
            return mThreads.size();
        }

        @Override
        public Object getItem(int arg0)
        {
            return mThreads.get(arg0);
        }

        @Override
        public long getItemId(int arg0)
        {
            return arg0;
        }

        /**
         * Labels a call by its age. A time strictly after today's midnight and less than a day
         * later shows the clock time. A time from yesterday's midnight up to today's midnight
         * shows the yesterday string. Anything else, including a call exactly at midnight or a
         * later day, uses the two_days_ago_format pattern. For example, with midnight M, a call at
         * M+3h shows the time and one at M-5h shows yesterday.
         */
        private String formatDate(Context context, long time)
        {
            String formatDate;
            if ((time - mTodayStartPoint) > 0 && (time - mTodayStartPoint) < DateUtils.DAY_IN_MILLIS)
            {
                formatDate = DateFormat.getTimeFormat(context).format(time);
            } else if ((time - mYesterdayStartPoint) > 0 && (mTodayStartPoint - time) > 0)
            {
                formatDate = context.getResources().getString(R.string.yesterday);
            } else
            {
                String format = context.getResources().getString(R.string.two_days_ago_format);
                formatDate = (String)DateFormat.format(format, time);
            }
            return formatDate;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // A recycled row keeps its ViewHolder in its tag, so the findViewById lookups run only
            // when a row is first inflated.
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.phone_record_item, null);
                holder.displayName = (TextView)convertView.findViewById(R.id.display_name);
                holder.callDate = (TextView)convertView.findViewById(R.id.call_date);
                holder.callStatusText = (TextView)convertView.findViewById(R.id.call_status_text);
                holder.callStatusImage = (ImageView)convertView.findViewById(R.id.call_status_image);
                holder.layout = (RelativeLayout)convertView.findViewById(R.id.relativelayout);
                convertView.setTag(holder);
            } else
            {
                // 取出holder
                holder = (ViewHolder)convertView.getTag();
            }
            CallLogItemInfo info = mThreads.get(position);
            if (info != null)
            {
                holder.displayName.setText(info.displayname);
                // Any other type is shown as outgoing.
                switch (info.type)
                {
                    case CallLog.Calls.INCOMING_TYPE:
                        holder.callStatusImage.setImageResource(R.drawable.call_in_icon);
                        holder.callStatusText.setText(R.string.callin);
                        break;
                    case CallLog.Calls.OUTGOING_TYPE:
                        holder.callStatusImage.setImageResource(R.drawable.call_out_icon);
                        holder.callStatusText.setText(R.string.callout);
                        break;
                    case CallLog.Calls.MISSED_TYPE:
                        holder.callStatusImage.setImageResource(R.drawable.no_anwser_icon);
                        holder.callStatusText.setText(R.string.no_answer);
                        break;
                    default:
                        holder.callStatusImage.setImageResource(R.drawable.call_out_icon);
                        holder.callStatusText.setText(R.string.callout);
                        break;
                }
                long date = info.callDate;
                Log.e(TAG, "date-date" + formatDate(getActivity(), date));
                holder.callDate.setText(formatDate(getActivity(), date));
            }

            return convertView;
        }

    }

    /**
     * Holds the views of one row for reuse. getView fills displayName, callDate, callStatusText,
     * callStatusImage and layout.
     */
    public final class ViewHolder
    {
        ImageView phone;
        TextView phonename;
        TextView count;
        TextView status;
        ImageView phoneStatus;
        TextView callStatusText;
        TextView callDate;
        TextView displayName;
        ImageView callStatusImage;
        RelativeLayout layout;
    }

    /**
     * Builds one entry per number, newest call first. Rows come sorted by date descending, so
     * the first row seen for a number is its latest call and later rows for it only add their
     * stored number, which deleteRecord deletes by.
     * The result keeps the numbers in that order. RecordObserver rebuilds the list with it on each
     * change of the call log.
     */
    public static CallLogThreadsInfo getPersonRecord(Context context)
    {
        // Holds map keys in first-seen order, which with the date sort means newest call first. It
        // becomes m_SortedNumKeyList.
        List<String> result = new ArrayList<String>();
        Map<String, CallLogItemInfo> TempCallLogMapping = new HashMap<String, CallLogItemInfo>();
        Cursor cursor = context.getContentResolver().query(
                CallLog.Calls.CONTENT_URI,
                new String[] {
                        CallLog.Calls._ID,
                        CallLog.Calls.NUMBER,
                        CallLog.Calls.TYPE,
                        CallLog.Calls.DATE,
                        CallLog.Calls.CACHED_NAME
                },
                null,
                null,
                CallLog.Calls.DATE + " DESC");

        if (cursor != null)
        {

            // Column indices are looked up once before the loop, not once per row.
            final int typeColum = cursor.getColumnIndex(CallLog.Calls.TYPE);
            final int phoneNumColum = cursor.getColumnIndex(CallLog.Calls.NUMBER);
            final int nameColum = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
            final int dateColumn = cursor.getColumnIndex(CallLog.Calls.DATE);

            while (cursor.moveToNext())
            {
                String rawphoneNumber = cursor.getString(phoneNumColum);
                String phoneNumber = PhoneNumberUtils.formatNumber(rawphoneNumber);
                // The map key is the formatted number with a leading "+86" removed. call uses
                // this same key, and it is the display name when the call log has no cached
                // name.
                if (phoneNumber.startsWith("+86"))
                {
                    phoneNumber = phoneNumber.substring(3);
                }
                if (TempCallLogMapping.get(phoneNumber) == null)
                {
                    String name = cursor.getString(nameColum);
                    int type = cursor.getInt(typeColum);
                    long date = cursor.getLong(dateColumn);
                    CallLogItemInfo info = new CallLogItemInfo();
                    info.avatar = null;
                    info.callDate = date;
                    if (name != null)
                    {
                        info.displayname = name;
                    } else
                    {
                        info.displayname = phoneNumber;
                    }
                    info.type = type;
                    TempCallLogMapping.put(phoneNumber, info);
                    result.add(phoneNumber);
                }
                TempCallLogMapping.get(phoneNumber).numbers.add(rawphoneNumber);
            }
            cursor.close();
        }

        // A contact row renames an entry only when the contact's stored number string equals a key
        // exactly. A name found this way replaces the cached name, and when several contacts share
        // a number the last row read wins.
        Cursor ContactCursor = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[] {
                        Phone.NUMBER,
                        Phone.PHOTO_ID,
                        Phone.DISPLAY_NAME
                },
                null,
                null,
                null);
        if (ContactCursor != null)
        {
            final int numColum = ContactCursor.getColumnIndex(Phone.NUMBER);
            final int displaynameColum = ContactCursor.getColumnIndex(Phone.DISPLAY_NAME);
            while (ContactCursor.moveToNext())
            {
                String num = ContactCursor.getString(numColum);
                CallLogItemInfo info = TempCallLogMapping.get(num);
                if (info != null)
                {
                    info.displayname = ContactCursor.getString(displaynameColum);
                }
            }
            ContactCursor.close();
        }

        // Hands the map and the ordered key list to a new CallLogThreadsInfo. Callers copy them
        // into the shared instance through replace.
        CallLogThreadsInfo infolist = new CallLogThreadsInfo();
        infolist.m_CallLogMapping = TempCallLogMapping;
        infolist.m_SortedNumKeyList = result;
        return infolist;

    }

    /**
     * Builds the list with getPersonRecord on a background thread. It applies the list on the main
     * thread in onPostExecute, which also hides the progress bar.
     */
    private class RecordBarAsyncTask extends AsyncTask<Void, Integer, CallLogThreadsInfo>
    {
        private Context context;

        public RecordBarAsyncTask(Context context)
        {
            this.context = context;
        }

        @Override
        protected CallLogThreadsInfo doInBackground(Void... arg0)
        {
            // Runs off the main thread, so it must not touch views. It uses the context given at
            // construction.
            return getPersonRecord(context);
        }

        @Override
        protected void onPostExecute(CallLogThreadsInfo r)
        {
            ThreadsListResult.replace(r);
            // A new adapter takes today's midnight afresh, e.g. after the day changed while paused.
            adapter = new MyAdapter(ThreadsListResult);
            recordList.setAdapter(adapter);
            refreshListView();
            progress.setVisibility(View.GONE);
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            progress.setProgress(values[0]);
        }

    }

};
