/*
 * Lets the user choose which launchable apps go on the launcher and in what order, then broadcasts
 * that choice. A background task first reads the app items stored in the LauncherSettings
 * provider. It then queries launcher activities, drops those whose class name matches an entry of
 * R.array.modify, and moves already-placed apps to the top, checked. mLinkedApps and the
 * position-keyed map of checked states are shared by the adapter, the drag handler and the OK
 * handler, so they must stay the same length and in step. Views are bound only after the task
 * finishes, when the layout is set.
 */
package cn.dradaria.zbiglauncher.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.zbiglauncher.R;
import cn.dradaria.zbiglauncher.model.CustomViewInfo;
import cn.dradaria.zbiglauncher.model.ItemInfo;
import cn.dradaria.zbiglauncher.model.LauncherSettings;

import com.mobeta.android.dslv.DragSortListView;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class AppPickActivity extends Activity {
    /**
     * Action of the broadcast sent by getSelectedItem; the picked apps travel in its "applist"
     * extra.
     */
    public static final String APPINFO_ACTION = "com.ztemt.list_appinfo";
    private DragSortListView mDragListView;
    private TextView mSelectedButton;
    private TextView mCancelButton;
    private ProgressDialog mBindingBar;
    /**
     * Filled only by getSelectedItem, with one AppInfo per checked position; it must stay an
     * ArrayList because it is cast to one for the Bundle.
     */
    private List<AppInfo> AppInfoList = new ArrayList<AppInfo>();
    /**
     * Checked state per list position of mLinkedApps; getView unboxes map.get(position), so every
     * position needs an entry, which dealWithDatas sets up.
     */
    private HashMap<Integer, Boolean> map = new HashMap<Integer, Boolean>();
    private LoaderAppTask mLoaderTask;
    /**
     * Raw result of the launcher-activity query, including apps that are later excluded.
     */
    private List<ResolveInfo> apps = new ArrayList<ResolveInfo>();
    /**
     * Apps shown in the list, in display order; the adapter, the drop handler and getSelectedItem
     * all index into it by position.
     */
    private LinkedList<ResolveInfo> mLinkedApps = new LinkedList<ResolveInfo>();
    /**
     * Launcher items read from the provider and sorted by sortArrays; used only to decide which
     * apps start checked and on top.
     */
    private ArrayList<ItemInfo> mInstalledAppList = new ArrayList<ItemInfo>();
    /**
     * Already-placed apps pulled out of mLinkedApps by dealWithDatas before they are put back at
     * the front.
     */
    private List<ResolveInfo> mCacheApps = new LinkedList<ResolveInfo>();
    private AppListViewAdapter mAdapter;
    /**
     * Set in getApps on the background thread; getView and getSelectedItem load labels and icons
     * through it.
     */
    private PackageManager pm;

    // Shifts the checked states so they follow the item dragged from one position to another.
    private void changeState(int fromPosition, int toPosition,
            HashMap<Integer, Boolean> map) {
        boolean fromState;
        // Works on a copy because the shifting writes overwrite entries that later steps still
        // need to read.
        HashMap<Integer, Boolean> cacheMap = new HashMap<Integer, Boolean>();

        for (Map.Entry<Integer, Boolean> entry : map.entrySet()) {
            cacheMap.put(entry.getKey(), entry.getValue());
        }
        // Assumes fromPosition has an entry, which holds for every list position once
        // dealWithDatas has run.
        fromState = cacheMap.get(fromPosition).booleanValue();

        // Example: states F,T,F,F and a drag from 1 to 3 give positions 1 and 2 the old states of
        // 2 and 3 (F,F), then 3 gets T, so F,F,F,T. A drag from 3 to 1 instead moves the old
        // states of 1..2 down to 2..3 and puts the old state of 3 at 1.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i <= toPosition - 1; i++) {

                map.put(i, cacheMap.get(i + 1));
            }

        } else if (fromPosition > toPosition) {
            for (int i = toPosition; i <= fromPosition - 1; i++) {
                map.put(i + 1, cacheMap.get(i));
            }
        }
        map.put(toPosition, fromState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loading runs on a background task, and the content view is set only when it finishes, so
        // until then only the progress dialog shows.
        initData();
    }

    private void createBindingDialog() {
        // Shown from onPreExecute and dismissed by closeProgressDialog once the views are ready.
        mBindingBar = ProgressDialog.show(this, getResources().getString(
                R.string.binding), getResources().getString(R.string.waiting));
        mBindingBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    private void initData() {
        mLoaderTask = new LoaderAppTask();
        mLoaderTask.execute();
    }

    private void getApps() {
        apps.clear();
        pm = this.getPackageManager();

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Entries are matched as substrings of the lowercased activity class name, so an entry
        // with upper-case letters can never match.
        String[] modify_apps = getResources().getStringArray(R.array.modify);
        // Replaces the cleared list object with the query result.
        apps = pm.queryIntentActivities(mainIntent, 0);

        for (int i = 0; i < apps.size(); i++) {
            ResolveInfo packageInfo = apps.get(i);
            boolean isExcluded = false;
            for (int j = 0; j < modify_apps.length; j++) {

                if (packageInfo.activityInfo.name.toLowerCase().contains(
                        modify_apps[j])) {
                    isExcluded = true;
                    break;
                }
            }
            if (isExcluded) {
                continue;
            }
            // Keeps the query order of the apps that were not excluded.
            mLinkedApps.addLast(apps.get(i));
        }

        // Depends on getInstalledApps having already filled mInstalledAppList.
        dealWithDatas();
    }

    // Moves the apps already placed on the launcher to the top of the list and marks them checked.
    private void dealWithDatas() {

        for (int j = 0; j < mInstalledAppList.size(); j++) {

            for (int i = 0; i < mLinkedApps.size(); i++) {
                // An app counts as placed when its package name is the package of the stored
                // intent's component. Items that are not CustomViewInfo give an empty string and
                // never match.
                if (getPackageName(mInstalledAppList.get(j)).equals(
                        mLinkedApps.get(i).activityInfo.packageName)) {
                    // remove(i--) takes the app out and steps the index back, so the element that
                    // shifts into slot i is not skipped. Matches follow the sorted order of
                    // mInstalledAppList. A package with two launcher activities moves both, and a
                    // later stored item with the same package finds nothing left to move.
                    mCacheApps.add(mLinkedApps.remove(i--));
                }

            }
        }

        // Adding to the front from the last cached app backwards keeps the collected order: a
        // cache of [A,B] gives A,B,... rather than B,A,....
        for (int k = mCacheApps.size() - 1; k >= 0; k--) {
            mLinkedApps.addFirst(mCacheApps.get(k));
        }

        // Every position starts unchecked, then the first mCacheApps.size() positions, which now
        // hold the placed apps, are set checked.
        for (int i = 0; i < mLinkedApps.size(); i++) {

            map.put(i, false);
        }

        for (int i = 0; i < mCacheApps.size(); i++) {
            map.put(i, true);
        }
    }

    /**
     * Returns the package of the stored intent's component, or an empty string for items that are
     * not CustomViewInfo or have no component.
     */
    private String getPackageName(ItemInfo info) {

        String packageName = "";

        if (!(info instanceof CustomViewInfo)) {
            return packageName;
        }

        CustomViewInfo customItem = (CustomViewInfo) info;
        Intent intent = customItem.getIntent();
        if (intent != null && intent.getComponent() != null) {
            packageName = intent.getComponent().getPackageName();
        }

        return packageName;
    }

    /**
     * Called from onPostExecute after setContentView, since the views it looks up exist only then.
     */
    public void initViews() {
        mDragListView = (DragSortListView) findViewById(R.id.applist);
        mSelectedButton = (TextView) findViewById(R.id.choiceok);
        mCancelButton = (TextView) findViewById(R.id.choicecancel);
        mAdapter = new AppListViewAdapter(this);
        mDragListView.setAdapter(mAdapter);
        mDragListView.setDropListener(onDrop);
        mSelectedButton.setOnClickListener(mClickListener);
        mCancelButton.setOnClickListener(mClickListener);
        closeProgressDialog();
    }

    /**
     * Skips the dismiss while the activity is finishing; mBindingBar is nulled after dismissing,
     * so a second call does nothing.
     */
    private void closeProgressDialog() {
        if (mBindingBar != null) {
            if (!this.isFinishing()) {
                mBindingBar.dismiss();
                mBindingBar = null;
            }
        }
    }

    private class LoaderAppTask extends
            AsyncTask<Void, Integer, List<ResolveInfo>> {

        @Override
        protected void onPreExecute() {
            createBindingDialog();
        }

        @Override
        protected List<ResolveInfo> doInBackground(Void... params) {
            // Runs off the UI thread; getInstalledApps must come first because getApps ends with
            // dealWithDatas, which compares against its result.
            getInstalledApps();
            getApps();
            // onPostExecute ignores this value; the views read the fields directly.
            return apps;
        }

        @Override
        protected void onPostExecute(List<ResolveInfo> result) {
            // Runs on the UI thread after the background work, so the list views are created only
            // once their data is ready.
            setContentView(R.layout.apps_layout);
            initViews();
            closeProgressDialog();
        }

    }

    private final View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Cancel just finishes without broadcasting; OK hands off to getSelectedItem.
            switch (v.getId()) {
            case R.id.choicecancel:
                finish();
                break;
            case R.id.choiceok:
                getSelectedItem();
                break;
            default:
                break;
            }

        }
    };

    private final DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {

        @Override
        public void drop(int from, int to) {
            // Moves the item in mLinkedApps, then shifts map the same way, so each check mark
            // stays with its app.
            if (from != to) {
                ResolveInfo item = (ResolveInfo) mAdapter.getItem(from);
                mAdapter.remove(item);
                mAdapter.insert(item, to);
                changeState(from, to, map);
            }
        }

    };

    private void getSelectedItem() {
        // Runs only when at least one app is checked; otherwise select_none is shown.
        if (map.containsValue(true)) {

            // Walks every map entry and skips unchecked ones; each checked position is looked up
            // in mLinkedApps, so positions reflect the order after any drags.
            for (Map.Entry<Integer, Boolean> entry : map.entrySet()) {

                if (!map.get(entry.getKey())) {
                    continue;
                }

                ResolveInfo appInfo = mLinkedApps.get(entry.getKey());
                AppInfo pickedApp = new AppInfo();
                pm = getPackageManager();
                pickedApp.mAppName = appInfo.loadLabel(pm).toString();
                pickedApp.mAppPackageName = appInfo.activityInfo.packageName;
                pickedApp.mAppClassName = appInfo.activityInfo.name;
                AppInfoList.add(pickedApp);

            }

            try {

                // The intent names no component, so it reaches any receiver registered for
                // APPINFO_ACTION, with the picks under the key "applist".
                Intent intent = new Intent();
                intent.setAction(APPINFO_ACTION);
                Bundle data = new Bundle();
                data.putParcelableArrayList("applist",
                        (ArrayList<? extends Parcelable>) AppInfoList);
                intent.putExtras(data);
                sendBroadcast(intent);
                finish();
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Package not found!", Toast.LENGTH_SHORT)
                        .show();
            }

        } else {
            Toast.makeText(this, R.string.select_none, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Carries one picked app's label, package and activity class through the broadcast.
     */
    static class AppInfo implements Parcelable {
        String mAppName;
        String mAppPackageName;
        String mAppClassName;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Written in the order class, package, label; createFromParcel reads in the same
            // order, so the two must change together.
            dest.writeString(mAppClassName);
            dest.writeString(mAppPackageName);
            dest.writeString(mAppName);
        }

        public static final Parcelable.Creator<AppInfo> CREATOR = new Parcelable.Creator<AppInfo>() {

            @Override
            public AppInfo createFromParcel(Parcel source) {
                AppInfo appinfo = new AppInfo();
                appinfo.mAppClassName = source.readString();
                appinfo.mAppPackageName = source.readString();
                appinfo.mAppName = source.readString();
                return appinfo;
            }

            @Override
            public AppInfo[] newArray(int size) {
                return new AppInfo[size];
            }
        };

    }

    /**
     * Adapter over the activity's own mLinkedApps and map rather than a copy, so edits through it
     * are seen by getSelectedItem.
     */
    class AppListViewAdapter extends BaseAdapter {
        private Context mContext;

        public AppListViewAdapter(Context context) {
            mContext = context;
        }

        /**
         * Only insert refreshes the list, so a drop that calls remove and then insert updates the
         * view once, after both steps.
         */
        public void insert(ResolveInfo item, int to) {
            mLinkedApps.add(to, item);
            notifyDataSetChanged();
        }

        /**
         * Does not call notifyDataSetChanged; the drop handler follows it with insert.
         */
        public void remove(ResolveInfo item) {
            mLinkedApps.remove(item);
        }

        @Override
        public int getCount() {
            return mLinkedApps.size();
        }

        @Override
        public Object getItem(int position) {
            return mLinkedApps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so an item's id changes when it is dragged.
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            AppItem appItem;
            ResolveInfo appInfo = mLinkedApps.get(position);

            // A recycled view brings back its holder from the tag, so the child lookup happens
            // once per row view.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.app_item, null);
                appItem = new AppItem();
                appItem.layout = (CheckedRelativeLayout) convertView
                        .findViewById(R.id.checkedLayout);
                convertView.setTag(appItem);
            } else {
                appItem = (AppItem) convertView.getTag();
            }

            // Icon and label are loaded through pm on each bind, so pm must already be set by
            // getApps.
            appItem.layout.setImage(appInfo.loadIcon(pm));
            appItem.layout.setAppName(appInfo.loadLabel(pm).toString());
            // Resets the recycled checkbox from map, since the view may still show the state of
            // another position.
            if (map.get(position)) {
                appItem.layout.setChecked(true);
            } else if (!map.get(position)) {
                appItem.layout.setChecked(false);
            }

            final AppItem item = appItem;
            // The click flips both the checkbox and map[position]. A new listener is set on every
            // bind, so a recycled view acts on its current position.
            appItem.layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    item.layout.toggle();
                    if (map.get(position)) {
                        map.put(position, false);
                    } else {

                        map.put(position, true);
                    }

                }
            });

            return convertView;
        }

        /**
         * View holder kept in the row's tag.
         */
        final class AppItem {
            CheckedRelativeLayout layout;
        }

    }

    /**
     * Reads the app items placed on the launcher from the LauncherSettings provider, keeping only
     * rows whose layoutResource is app_item_view_layout.
     */
    private void getInstalledApps() {
        int IdIndex;
        int IntentIndex;
        int TitleIndex;
        int itemTypeIndex;
        int screenIndex;
        int cellXIndex;
        int cellYIndex;
        int spanXIndex;
        int spanYIndex;
        int layoutIndex;
        Intent intent = null;

        final ContentResolver cr = getContentResolver();
        mInstalledAppList.clear();

        final Cursor c = cr.query(LauncherSettings.CONTENT_URI, null,
                "layoutResource = ?",
                new String[] { "app_item_view_layout" }, null);

        try {
            // Column indexes are looked up once before the loop; a missing column throws here and
            // is caught below, leaving the list empty.
            IdIndex = c.getColumnIndexOrThrow("_id");
            IntentIndex = c.getColumnIndexOrThrow("intent");
            TitleIndex = c.getColumnIndexOrThrow("title");
            itemTypeIndex = c.getColumnIndexOrThrow("itemType");
            screenIndex = c.getColumnIndexOrThrow("screen");
            cellXIndex = c.getColumnIndexOrThrow("cellX");
            cellYIndex = c.getColumnIndexOrThrow("cellY");
            spanXIndex = c.getColumnIndexOrThrow("spanX");
            spanYIndex = c.getColumnIndexOrThrow("spanY");
            layoutIndex = c.getColumnIndexOrThrow("layoutResource");

            // Each row has its own try, so a bad row is skipped and the rest are still read.
            while (c.moveToNext()) {
                try {
                    int itemType = c.getInt(itemTypeIndex);
                    intent = null;

                    String intentDescription = c.getString(IntentIndex);
                    if (intentDescription != null) {
                        // An unparsable intent leaves intent null; the item is still added, and
                        // getPackageName then yields an empty string for it.
                        try {
                            intent = Intent.parseUri(intentDescription, 0);
                        } catch (URISyntaxException e) {

                        }
                    }

                    // Only itemType 2 rows become CustomViewInfo; other types are passed over.
                    switch (itemType) {
                    case 2:
                        CustomViewInfo customViewInfo = new CustomViewInfo();
                        customViewInfo.id = c.getLong(IdIndex);
                        customViewInfo.screen = c.getInt(screenIndex);
                        customViewInfo.cellX = c.getInt(cellXIndex);
                        customViewInfo.cellY = c.getInt(cellYIndex);
                        customViewInfo.spanX = c.getInt(spanXIndex);
                        customViewInfo.spanY = c.getInt(spanYIndex);
                        customViewInfo.layout = c.getString(layoutIndex);
                        customViewInfo.title = c.getString(TitleIndex);
                        customViewInfo.itemType = 2;
                        // getIconBitmap resolves the icon column on each call and may return null.
                        customViewInfo.setIcon(getIconBitmap(c));
                        if (intent != null) {
                            customViewInfo.setIntent(intent);
                        }
                        mInstalledAppList.add(customViewInfo);
                        break;
                    default:
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Sorted so that dealWithDatas moves placed apps to the top in screen and cell order.
        sortArrays(mInstalledAppList);

    }

    /**
     * Decodes the icon blob. A null blob makes data.length throw, which is caught and returns
     * null, and BitmapFactory returns null for bytes it cannot decode.
     */
    private Bitmap getIconBitmap(Cursor c) {
        final int iconIndex = c.getColumnIndexOrThrow("icon");

        byte[] data = c.getBlob(iconIndex);
        try {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    // Orders items by screen, then by cellX + cellY, then by descending cellX.
    private void sortArrays(ArrayList<ItemInfo> apps) {
        Collections.sort(apps, new Comparator<ItemInfo>() {
            @Override
            public int compare(ItemInfo item1, ItemInfo item2) {
                // Starts at -1, so the empty branches mean item1 sorts first.
                int priorty = -1;
                if (item1.screen < item2.screen) {

                } else if (item1.screen > item2.screen) {
                    priorty = 1;
                } else if (item1.cellX + item1.cellY < item2.cellX
                        + item2.cellY) {

                } else if (item1.cellX + item1.cellY > item2.cellX
                        + item2.cellY) {
                    priorty = 1;
                } else if (item1.cellX < item2.cellX) {
                    priorty = 1;
                } else if (item1.cellX > item2.cellX) {

                } else {
                    priorty = 0;
                }
                return priorty;
            }
        });
    }
};
