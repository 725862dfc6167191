/*
 * Shows the phone's contacts in a searchable list and hands the tapped contact to whichever screen
 * opened it. onCreate wires the views and starts a background task that reads phone rows from the
 * contacts provider. The task's result goes through mHandler, which stores it in listItems and
 * installs a ContactAdapter. Typing in the search box, or tapping a button in the baijiaxing grid
 * (which writes into that box), filters listItems into a fresh adapter. What a row tap does
 * depends on the "pageActivity" extra read at start-up: send a broadcast, return a result, or open
 * a details screen, and in each case this screen then finishes.
 */
package cn.dradaria.zbiglauncher.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.dradaria.zbiglauncher.BaseActivity;
import cn.dradaria.zbiglauncher.R;
import cn.dradaria.zbiglauncher.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class ContactListActivity extends BaseActivity {
    
    public static final String ADD_CONTACTS_ACTION = "com.ztemt.addcontacts";
    /** A signature permission: only this app sends and receives the picked contact. */
    public static final String PICK_CONTACT_PERMISSION = "cn.dradaria.zbiglauncher.permission.PICK_CONTACT";
    /**
     * Every contact phone row as a map with keys photo, name, phoneNum, contact_ID, raw_contact_id
     * and surName; null until the loader task delivers it, so the search and grid code check for
     * null first.
     */
    private List<Map<String, Object>> listItems;
    /**
     * Rows for the baijiaxing grid, rebuilt from listItems by getLastNameCountList on every
     * toggle.
     */
    private List<Map<String, Object>> baijiaxingListItems;
    private ContactAdapter contactAdapter;
    private ListView contactList;
    private EditText searchInput;
    private TextView title;
    private ProgressBar progressBar;
    private RelativeLayout addContacts;
    private Button baijiaxing;
    private Button deleteBtn;
    private GridView baijiaxing_grid_pinyin;
    private GridView baijiaxing_grid_2;
    private LinearLayout baijiaxing_layout;
    private Bundle viewData;
    private Intent viewIntent;
    private MyAcynTask myTask;
    private int viewId;
    /**
     * Chooses the row-tap behaviour in ActionListener.onItemClick; it stays null when the intent
     * has no extras, which leads to the details-screen branch.
     */
    private String pageActivity;
    private String groupFlag = null;
    /**
     * Whether the baijiaxing grid is currently shown; showBaijiaxing flips it.
     */
    private boolean isClickBaijiaxing = false;
    /**
     * Set by showPinyinLayout and cleared when showBaijiaxing hides the grid, so the second-level
     * layout is set up at most once per opening.
     */
    private boolean isClickPinyin = false;
    /**
     * Holds the last bitmap decoded by ContactAdapter.getView; each bound row overwrites it, and
     * onDestroy recycles whichever one is left.
     */
    private Bitmap contactPhoto = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, otherwise the
        // framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.item_contact_list);
        initComponent();
        System.out.println("oncreate");
        Log.e("onActivityResult", "onActivityResultonCreate");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.e("onActivityResult", "onActivityResultonResume 111");
    }
    
    /**
     * Wraps the current listItems in a new adapter; called from mHandler once loading has
     * finished.
     */
    private void setAdapter() {
        contactAdapter = new ContactAdapter(ContactListActivity.this, listItems);
        contactList.setAdapter(contactAdapter);
        contactAdapter.notifyDataSetChanged();
    }
       
    private void initComponent() {
        contactList = (ListView) findViewById(R.id.listPerson);
        searchInput = (EditText) findViewById(R.id.search);
        title = (TextView) findViewById(R.id.common_title_headline);
        progressBar=(ProgressBar) findViewById(R.id.progress);
        addContacts = (RelativeLayout) findViewById(R.id.relativeLayout1);
        baijiaxing = (Button) findViewById(R.id.baijiaxing);
        baijiaxing_grid_pinyin = (GridView) findViewById(R.id.baijiaxing_grid_pinyin);
        baijiaxing_layout = (LinearLayout) findViewById(R.id.baijiaxing_layout);
        deleteBtn = (Button) findViewById(R.id.deleteBtn);
        baijiaxing_grid_2 = (GridView) findViewById(R.id.baijiaxing_grid_2);
        // The loader starts before the extras are read, but its result reaches mHandler on the
        // main thread only after this method returns, so pageActivity is set before any row can be
        // tapped.
        myTask = new MyAcynTask(mHandler,progressBar);
        myTask.execute(ContactListActivity.this);

        viewIntent = getIntent();
        viewData = viewIntent.getExtras();
        Log.e("---Tag---", viewData + "  viewData::");
        // Without extras, viewId, pageActivity and groupFlag keep their defaults of 0, null and
        // null.
        if (viewData != null) {
        viewId = viewData.getInt("viewId");
        pageActivity = viewData.getString("pageActivity");
        groupFlag = viewData.getString("groupFlag");
        }
        // One ActionListener type serves every click here and picks the action by view id.
        contactList.setOnItemClickListener(new ActionListener());
        addContacts.setOnClickListener(new ActionListener());
        baijiaxing.setOnClickListener(new ActionListener());
        deleteBtn.setOnClickListener(new ActionListener());
        searchInput.addTextChangedListener(watch);
        View cancel = findViewById(R.id.common_title_go_back_view);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                ContactListActivity.this.finish();
            }

        });
        
        title.setText(R.string.all_contacts);
    }

    /**
     * Toggles the baijiaxing grid. Opening attaches a new MyAdapter over the freshly counted rows;
     * closing hides the grid and, if the second-level layout from showPinyinLayout is open, hides
     * that too and resets its flag. Before contacts load, or with none, it does nothing.
     */
    private void showBaijiaxing() {
        if (listItems == null || listItems.size() == 0) {
            return;
        }
        // The counts are recomputed on every call, including the call that closes the grid.
        baijiaxingListItems = getLastNameCountList(listItems);
        if(isClickBaijiaxing == false){
            isClickBaijiaxing = true;
            baijiaxing_grid_pinyin.setVisibility(View.VISIBLE);
            MyAdapter adapter = new MyAdapter(ContactListActivity.this, baijiaxingListItems);
            baijiaxing_grid_pinyin.setAdapter(adapter);
        }else if(isClickBaijiaxing == true ){
            isClickBaijiaxing = false;
            baijiaxing_grid_pinyin.setVisibility(View.GONE);
            if(isClickPinyin == true){
                isClickPinyin = false;
                baijiaxing_layout.setVisibility(View.GONE);
            }
        }
    }

    private void deleteBaiJiaXing() {
        // Clearing the box fires the TextWatcher, and searchItem("") keeps every contact because
        // every name contains the empty string; the grid is then toggled.
        searchInput.setText("");
        showBaijiaxing();
    }

    private class ActionListener implements OnClickListener, AdapterView.OnItemClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.relativeLayout1:
                    // Opens ContactAddActivity tagged as coming from this screen and closes the
                    // list.
                    Intent intent = new Intent(ContactListActivity.this, ContactAddActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("addContactFrom", "ContactListActivity");
                    intent.putExtras(bundle);
                    ContactListActivity.this.startActivity(intent);
                    ContactListActivity.this.finish();
                break;
                case R.id.baijiaxing:
                    showBaijiaxing();
                break;
                case R.id.deleteBtn:
                    deleteBaiJiaXing();
                break;
                default:
                    break;
        }
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int which, long id) {
            // The item comes from the adapter attached at that moment, so after a search it is a
            // row of the filtered list and which is its position there, not in listItems.
            Map<String, Object> map = (Map<String, Object>) contactList.getItemAtPosition(which);
            if (null != map) {
                // The broadcast carries the contact's fields plus which, after which this screen
                // closes.
                if("ContactFastActivity".equals(pageActivity)){
                    Intent intent = new Intent();
                    intent.setAction("com.nubia.zbiglauncher");
                    Bundle data = new Bundle();
                    data.putString("name", (String) (map.get("name")));
                    data.putString("phoneNum", (String) (map.get("phoneNum")));
                    data.putLong("photo", (Long) map.get("photo"));
                    data.putLong("contact_ID", (Long) map.get("contact_ID"));
                    data.putInt("raw_contact_id", (Integer) map.get("raw_contact_id"));
                    data.putInt("which",which);
                    intent.putExtras(data);
                    ContactListActivity.this.sendBroadcast(intent, PICK_CONTACT_PERMISSION);
                    ContactListActivity.this.finish();
                }else if ("NewMessageActivity".equals(pageActivity)) {
                    String phoneNumber = (String) (map.get("phoneNum"));
                    String name = (String) (map.get("name"));
                    Intent intent = new Intent();
                    Bundle data = new Bundle();
                    data.putString("phoneNumber", phoneNumber);
                    data.putString("name", name);
                    intent.putExtras(data);
                    ContactListActivity.this.setResult(RESULT_OK, intent);
                    Log.e("NewMessageActivity","NewMessageActivity");
                    ContactListActivity.this.finish();
                } else {
                    Intent intent = new Intent(ContactListActivity.this, ContactDetailsActivity.class);
                    Bundle data = new Bundle();
                    data.putString("name", (String) (map.get("name")));
                    data.putString("phoneNum", (String) map.get("phoneNum"));
                    data.putLong("contact_ID", (Long) map.get("contact_ID"));
                    data.putInt("raw_contact_id", (Integer) map.get("raw_contact_id"));
                    data.putInt("which",which);
                    data.putLong("photo", (Long) map.get("photo"));
                    intent.putExtras(data);
                    ContactListActivity.this.startActivity(intent);
                    ContactListActivity.this.finish();
                }
            }
        }
    }


    /**
     * Message codes for mHandler; MyAcynTask sends GET_CONTACTS_COMPLETE, while the other code
     * refreshes the list without touching the progress bar.
     */
    private static final int GET_CONTACTS_COMPLETE_WITH_DATA = 0x01;
    private static final int GET_CONTACTS_COMPLETE = 3;
    /**
     * Runs on the main thread; the background task never touches listItems or the views, it only
     * returns a list that arrives here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) { 
            case GET_CONTACTS_COMPLETE_WITH_DATA://use for refresh contact list
                if (null != msg.obj) {
                    listItems = (List<Map<String, Object>>) msg.obj;
                    setAdapter();
                    contactAdapter.notifyDataSetChanged();
                    }
                break;
            case GET_CONTACTS_COMPLETE:
                // A null result leaves the progress bar visible and the list unchanged.
                if (null != msg.obj) {
                    listItems = (List<Map<String, Object>>) msg.obj;
                    setAdapter();
                    progressBar.setVisibility(View.GONE);
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Reads one row per phone number from the Phone data table, ordered by the provider's
     * sort_key, so a contact with two numbers yields two rows. Rows with an empty number are
     * skipped. Runs on the background thread via MyAcynTask.
     */
    private List<Map<String, Object>> getContactsList() {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        Uri contact_uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        ContentResolver resolver = getContentResolver();

        // A null projection returns all columns, which covers sort_key being read by name below.
        Cursor phoneCursor = resolver.query(contact_uri, null
                , null
                , null, "sort_key asc");

        if (null != phoneCursor) {
            while (phoneCursor.moveToNext()) {
                Map<String, Object> map = new HashMap<String, Object>();
                String number = phoneCursor.getString(phoneCursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                if (TextUtils.isEmpty(number)) {
                    continue;
                }
                String name = phoneCursor
                        .getString(phoneCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                Long id = phoneCursor
                        .getLong(phoneCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                Long photo = phoneCursor
                        .getLong(phoneCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
                String surName = phoneCursor
                        .getString(phoneCursor
                                .getColumnIndex("sort_key"));
                int raw_contact_id = phoneCursor.getInt(phoneCursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
                map.put("photo", photo);
                map.put("name", name);
                map.put("phoneNum", number);
                map.put("contact_ID", id);
                map.put("raw_contact_id", raw_contact_id);
                // Only the first character of sort_key is kept, boxed as a Character;
                // getPinyinSet, getFirstName and getFirstNameListByPinyin cast it back and treat
                // A–Z as a letter group and anything else as "#".
                map.put("surName", surName.charAt(0));
                result.add(map);
            }
            // If the query returns null, the result is simply an empty list.
            phoneCursor.close();
        }
        return result;
    }

    /**
     * Encodes a bitmap as PNG bytes; PNG is lossless, so the quality argument has no effect. A
     * null bitmap gives null.
     */
    private byte[] getPicture(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        } else {
            ByteArrayOutputStream OS = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, OS);
            return OS.toByteArray();
        }

    }

    /**
     * Adapter for the main list over a given list of contact maps; searchItem and onNewIntent
     * build new instances instead of changing mData.
     */
    private class ContactAdapter extends BaseAdapter {
        private List<Map<String, Object>> mData;
        private Context mContext;

        private LayoutInflater mInflater;

        private ContactAdapter(Context context, List<Map<String, Object>> data) {
            this.mContext = context;
            this.mData = data;
            this.mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            // A null list shows as empty rather than failing.
            return mData != null ? mData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mData != null ? mData.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position ;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContactViewHolder holder;

            // Inflates a row once and reuses the tagged holder when the list recycles the view.
            if (null == convertView) {
                holder = new ContactViewHolder();
                convertView = mInflater.inflate(R.layout.item_contact_cell, null);
                holder.phoneHeadImg = (CircleView) convertView.findViewById(R.id.phone);
                holder.phonename = (TextView) convertView.findViewById(R.id.phonename);
                convertView.setTag(holder);
            } else {
                holder = (ContactViewHolder) convertView.getTag();
            }
            
            // The photo is read from the provider on every bind, with no cache; a photo id above
            // zero means the contact has one, fetched through the contact's URI.
            Long contact_id = (Long) mData.get(position).get("contact_ID");
            Long photo = (Long) mData.get(position).get("photo");
            if (photo > 0) {
                Uri uri = ContentUris.withAppendedId(
                        ContactsContract.Contacts.CONTENT_URI, contact_id);
                InputStream input = ContactsContract.Contacts
                        .openContactPhotoInputStream(mContext.getContentResolver(), uri);
                contactPhoto = BitmapFactory.decodeStream(input);
                try {
                    if (input != null) input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                contactPhoto = BitmapFactory.decodeResource(mContext
                        .getResources(), R.drawable.head_face);
            }
            // Covers a null or undecodable photo stream, so every row shows some image.
            if (contactPhoto == null) {
                contactPhoto = BitmapFactory.decodeResource(mContext
                        .getResources(), R.drawable.head_face);
            }
            
            holder.phoneHeadImg.setImageBitmap(contactPhoto);
            holder.phonename.setText((String) mData.get(position).get("name"));
            return convertView;
        }

    }

    private class ContactViewHolder {
        CircleView phoneHeadImg;
        TextView phonename;
        LinearLayout contactLayout;
    }

    /**
     * Fires searchItem on every edit, including the setText calls from the grid buttons and
     * deleteBaiJiaXing.
     */
    private TextWatcher watch = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            searchItem(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Filters listItems by substring of the name, so "王" keeps any name containing 王 anywhere, not
     * only at the start. The text "#" also keeps names whose first character lies outside the
     * range tested by isChineseCharacter, matching the "#" group of getLastNameCountList.
     * listItems itself is left unchanged.
     */
    private void searchItem(String text) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        if (listItems != null) {
            for (int i = 0; i < listItems.size(); i++) {
                if (listItems.get(i).get("name").toString().contains(text)) {
                    result.add(listItems.get(i));
                } else if ("#".equals(text) && !isChineseCharacter(listItems.get(i).get("name").toString().charAt(0))){
                    result.add(listItems.get(i));
                }
            }
        }
        // While listItems is still null, the list is replaced by an empty one.
        contactAdapter = new ContactAdapter(ContactListActivity.this, result);
        contactList.setAdapter(contactAdapter);
        contactAdapter.notifyDataSetChanged();
    }
    
    /**
     * Loads contacts off the main thread by calling the outer getContactsList; the Context passed
     * to execute is not read. The result is posted to the given handler as a GET_CONTACTS_COMPLETE
     * message.
     */
    public class MyAcynTask extends AsyncTask<Context, Integer, List<Map<String, Object>>>{
         private Handler mHandler;
         private ProgressBar progressBar;
        public MyAcynTask(Handler mHandler,ProgressBar progressBar){
            super();
             this.mHandler = mHandler;
             this.progressBar=progressBar;
        }
        @Override
        protected List<Map<String, Object>> doInBackground(Context... params) {
            
            return getContactsList();
        }
        @Override
        protected void onPostExecute(List<Map<String, Object>> result) {
            // Routing through mHandler makes the loaded list take the same path as other list
            // updates.
            Message msg = new Message();
            msg.what =GET_CONTACTS_COMPLETE;
            msg.obj = result;
            mHandler.sendMessage(msg);
        }  
        @Override
        protected void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        Bundle newdata = intent.getExtras();
        System.out.println("onnew");
        if (null != newdata) {
            newdata.getString("name");
            newdata.getString("phoneNum");
            int which = newdata.getInt("which");
            System.out.println("listItems: "+listItems);
            if(which!=-1 && null != listItems && listItems.size()>0){
            listItems.remove(which);
            System.out.println("listItems-->: "+listItems);
            contactAdapter = new ContactAdapter(ContactListActivity.this, listItems);
            contactList.setAdapter(contactAdapter);
            contactAdapter.notifyDataSetChanged();
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        
        super.onDestroy();
        recyle(contactPhoto);
        if(null!=listItems){
            for(int i=0;i<listItems.size();i++){
                Bitmap temp = (Bitmap) listItems.get(i).get("headImg");
                recyle(temp);
                }
            }
        }
    
    
    /**
     * Recycles only a non-null bitmap that is not already recycled, then requests a garbage
     * collection.
     */
    private void recyle(Bitmap bitmap){
        if (null!=bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
            System.gc();
        }
    }
    
    /*
     * 获取拼音set
     */
    private Set<String> getPinyinSet(List<Map<String, Object>> list) {
        // Collects the distinct group keys from surName: the letter itself for A–Z and "#" for
        // anything else. The TreeSet sorts them with "#" first, since its code is below 'A'; for
        // example surNames W, L, W, 1 give {#, L, W}. A null list gives an empty set.
        Set<String> pinyinSet = new TreeSet<String>();
        if (null!=list) {
            for (int i = 0; i < list.size(); i++) {
                char surname = (Character) list.get(i).get("surName");
                if (isCapitalLetter(surname + "") == true) { 
                    pinyinSet.add(surname + "");
                }else{
                    pinyinSet.add("#");
                }
            }
            return pinyinSet;
        } 
        return pinyinSet;
    }
    
    /*
     * 返回拼音对应的姓集合
     */

    private Set<String> getFirstName(String pinyin, List<Map<String, Object>> list) {
        // For a letter key, gathers the distinct first characters of names whose surName equals
        // that letter; for any other key, gathers those of names whose surName is not A–Z. TreeSet
        // order is by character code, so 王五 and 王六 with surName W give just {王} for "W".
        Set<String> set = new TreeSet<String>();
        if (null!=list) {
            for (int i = 0; i < list.size(); i++) {
                char surname = (Character) list.get(i).get("surName");
                // Expects every name to be non-empty, since it reads the first character directly.
                char firstName = ((String)list.get(i).get("name")).charAt(0);
                if (isCapitalLetter(pinyin)) {
                    if (pinyin.equals(surname + "")) {
                        set.add(firstName + "");
                    }
                } else {
                    if (isCapitalLetter(surname + "") == false) {
                        set.add(firstName +"");
                    }
                }
                
            }
            return set;
        } 
        return set;
        
    }
    
    /**
     * Same selection as getFirstName but keeps duplicates and list order, so 王五 and 王六 under W
     * give [王, 王].
     */
    private List<String> getFirstNameListByPinyin(String pinyin,List<Map<String, Object>> list){
        List<String> result = new ArrayList<String>();
        if(null!=list){
            for (int i = 0; i < list.size(); i++) {
                char surname = (Character) list.get(i).get("surName");
                char firstName = ((String)list.get(i).get("name")).charAt(0);
                if (isCapitalLetter(pinyin)) {
                    if (pinyin.equals(surname + "")) {
                        result.add(firstName + "");
                    }
                } else {
                    if (isCapitalLetter(surname + "") == false) {
                        result.add(firstName + "");
                    }
                }
            }
        }
        return result;
    }

    /**
     * Matches exactly one character from A to Z: "W" matches, while "w", "WA" and "#" do not. The
     * pattern is compiled on every call.
     */
    private boolean isCapitalLetter(String str) {
        Pattern pattern = Pattern.compile("[A-Z]");
        return pattern.matcher(str).matches();
    }
    /**
     * Grid adapter: each row shows one key on the pinyin button and up to two more on first and
     * second, from the "pinyin", "xing0" and "xing1" entries. Tapping any of them writes its text
     * into the search box, which filters the list through the TextWatcher.
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;// 动态布局映射
        public List<Map<String, Object>> listItems;
        private MyAdapter(Context context,List<Map<String, Object>> data){
            mInflater = LayoutInflater.from(context);
            listItems = data;
            
        }
        public int getCount() {
            // There is no null check here; showBaijiaxing only builds this adapter from a
            // non-empty listItems.
            return listItems.size();
        }

        public Object getItem(int arg0) {

            return listItems.get(arg0);
        }

        public long getItemId(int arg0) {
            return arg0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
           
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                // 获得容器
                convertView = mInflater.inflate(R.layout.contact_baijiaxing_pinyin_item, null);
                // 初始化组件
                holder.pinyin = (Button) convertView.findViewById(R.id.pinyin);
                holder.first = (Button) convertView.findViewById(R.id.first);
                holder.second = (Button) convertView.findViewById(R.id.second);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                // A recycled row may have had a button hidden for a shorter row, so both are made
                // visible again before the null checks below.
                holder.first.setVisibility(View.VISIBLE);
                holder.second.setVisibility(View.VISIBLE);
            }
            
            if(listItems.get(position).get("pinyin")!=null){
                holder.pinyin.setText((String) listItems.get(position).get("pinyin"));
            }
            if (listItems.get(position).get("xing0") != null) {
                holder.first.setText((String) listItems.get(position).get("xing0"));
            } else {
                holder.first.setVisibility(View.GONE);
            }
            if (listItems.get(position).get("xing1") != null) {
                holder.second.setText((String) listItems.get(position).get("xing1"));
            } else {
                holder.second.setVisibility(View.GONE);
            }
            
            // Listeners are replaced on each bind and capture this row's position, so a recycled
            // view acts for the row it currently shows.
            holder.pinyin.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String firstName = (String) listItems.get(position).get("pinyin");
                    if (!TextUtils.isEmpty(firstName)) {
                        searchInput.setText(firstName);
                    }
                }
            });
            holder.first.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String firstName = (String) listItems.get(position).get("xing0");
                    if (!TextUtils.isEmpty(firstName)) {
                        searchInput.setText(firstName);
                    }
                }
            });
            holder.second.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String firstName = (String) listItems.get(position).get("xing1");
                    if (!TextUtils.isEmpty(firstName)) {
                        searchInput.setText(firstName);
                    }
                }
            });
            return convertView;
        } 

    }
    public final class ViewHolder {
        Button pinyin;
        Button first;
        Button second;
    }
    /**
     * Builds one row per group key from getPinyinSet, with that group's sorted first characters as
     * xing0, xing1 and onward, without a limit; MyAdapter reads only xing0 and xing1.
     */
    private List<Map<String, Object>> getBaiJiaXing(List<Map<String,Object>> list) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        Set<String> allPinyin = getPinyinSet(list);
        Iterator<String> iterator = allPinyin.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> map = new HashMap<String, Object>();
            String pinyin = iterator.next();
            // Keys from getPinyinSet are already a capital letter or "#", so either branch stores
            // the key unchanged.
            if (isCapitalLetter(pinyin) == true) {
                map.put("pinyin", pinyin + "");
            }else {
                map.put("pinyin", "#");
            }
            
            Set<String> pinyinByFirstName=getFirstName(pinyin,list);
            Iterator<String> itPinyin = pinyinByFirstName.iterator();
            int count=0;
            while(itPinyin.hasNext()){
                String firstName = itPinyin.next();
                map.put("xing"+count, firstName);
                count++;
            }
            result.add(map);

        }
        return result;
    }
    private boolean isChineseCharacter(char c){
        int code = c;
        // The common CJK ideographs; Korean, fullwidth forms and the like go to "#".
        return code>=0x4e00 && code<=0x9fa5;
    }
    /**
     * Counts contacts per first character of the name: CJK characters are counted under
     * themselves, while other first characters and null or empty names go under "#". The "#" count
     * is then forced to 0, so the descending sort puts it after every real character, each of
     * which has at least 1. The sorted keys are packed three per row as pinyin, xing0 and xing1.
     * Example: 王×3, 李×2, 张×1 and two Latin names sort to 王, 李, 张, # and give rows {王, 李, 张} and
     * {#}. Null input returns null.
     */
    private List<Map<String, Object>> getLastNameCountList(List<Map<String,Object>> list){
        if(list!=null){
            Map<String,Integer> lastNameMap = new HashMap<String,Integer>();
            String name = null;
            char firstChar;
            Integer value = null;
            for(Map<String,Object> tempMap:list){
                name = (String)tempMap.get("name");
                if(name!=null && name.length()!=0){
                    firstChar = name.charAt(0);
                    if(isChineseCharacter(firstChar)){
                        value = lastNameMap.get(String.valueOf(firstChar));
                        if(value == null){
                            value = 1;
                        }else{
                            value++;
                        }
                        lastNameMap.put(String.valueOf(firstChar), value);
                    } else {
                        value = lastNameMap.get("#");
                        lastNameMap.put("#", (value==null)?1:(value+1));
                    }
                } else {
                    value = lastNameMap.get("#");
                    lastNameMap.put("#", (value==null)?1:(value+1));
                }
            }
            // Zero keeps the "#" key in the grid but places it last.
            if(lastNameMap.get("#")!=null){
                lastNameMap.put("#", 0);
            }
            List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
            List<Map.Entry<String,Integer>> tmpList = new ArrayList<Map.Entry<String,Integer>>(); 
            tmpList.addAll(lastNameMap.entrySet());
            LastNameCountComparator comparator = new LastNameCountComparator();
            // Collections.sort is stable, so equal counts keep the HashMap's iteration order,
            // which is not defined.
            Collections.sort(tmpList,comparator); 
            Map<String,Object> tmpMap = new HashMap<String,Object>();
            // Each pass consumes up to three entries, so the last row may lack xing0 or xing1;
            // MyAdapter hides the missing buttons.
            for(Iterator<Map.Entry<String,Integer>> it=tmpList.iterator(); it.hasNext();){
                Map.Entry<String,Integer> entry = it.next();
                tmpMap = new HashMap<String,Object>();
                tmpMap.put("pinyin", entry.getKey());
                if(it.hasNext()){
                    tmpMap.put("xing0", it.next().getKey());
                }
                if(it.hasNext()){
                    tmpMap.put("xing1", it.next().getKey());
                }
                result.add(tmpMap);
            }
            return result;
        }
        return null;
    }
    
    /**
     * Orders entries by count, highest first; the counts here are small non-negative numbers, so
     * subtraction gives the right sign.
     */
    private static class LastNameCountComparator implements Comparator<Map.Entry<String,Integer>>{
        @Override
        public int compare(Map.Entry<String, Integer> mp1,Map.Entry<String, Integer> mp2) {
            return mp2.getValue() - mp1.getValue();
        }
    }
    
    /**
     * Shows the second-level layout in place of the grid, with one cell per map's "xing" value
     * bound to R.id.name; tapping a cell writes its value into the search box. Later calls do
     * nothing until showBaijiaxing clears isClickPinyin.
     */
    private void showPinyinLayout(final List<Map<String, Object>> firstNameByPinyin) {
        if(isClickPinyin == false){
            isClickPinyin = true;
            baijiaxing_layout.setVisibility(View.VISIBLE);
            baijiaxing_grid_pinyin.setVisibility(View.GONE);
            SimpleAdapter adapter = new SimpleAdapter(ContactListActivity.this, firstNameByPinyin,
                    R.layout.contact_baijiaxing_item,new String[]{"xing"}, new int[]{R.id.name});
            baijiaxing_grid_2.setAdapter(adapter);
            baijiaxing_grid_2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String firstName = (String) firstNameByPinyin.get(position).get("xing");
                    if (!TextUtils.isEmpty(firstName)) {
                        searchInput.setText(firstName);
                    }
                }
            });
        }
    }
    
    /**
     * Turns getFirstName's set for one key into maps with a single "xing" entry, the shape that
     * showPinyinLayout binds.
     */
    private List<Map<String, Object>>  getFirstNameByPinyin(final String pinyin) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        Set<String> firstName = getFirstName(pinyin, listItems);
        Iterator<String> iterator = firstName.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> map = new HashMap<String, Object>();
            String strFirstName = iterator.next();
            map.put("xing", strFirstName);
            result.add(map);
        }
          return result;
    }


}
