/*
 * Process-wide singleton that loads launcher items from the LauncherSettings provider into one
 * shared list and passes them to a registered Callbacks. setCallbacks must run before
 * startLoading, because the loader task reads the weak reference when it is constructed. The task
 * calls startBinding on the UI thread, then rebuilds and sorts mAppList on a background thread.
 * Back on the UI thread it calls bindItems and endBinding. The query helpers read that same list
 * by item type, screen or position.
 */
package cn.dradaria.zbiglauncher.model;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LauncherModel {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static LauncherModel mInstance = new LauncherModel();

    private LoaderAppTask mLoaderTask;

    /**
     * Held weakly so the model does not keep a finished activity alive. It is null until
     * setCallbacks runs.
     */
    private WeakReference<Callbacks> mCallbacks;

    private ArrayList<String> images = new ArrayList<String>();

    /**
     * Shared by getAllApp, the loader task and every query helper. getAllApp clears and refills it
     * on a background thread.
     */
    private ArrayList<ItemInfo> mAppList = new ArrayList<ItemInfo>();

    private LauncherModel() {
    }

    public static LauncherModel getInstance() {
        return mInstance;
    }

    /**
     * Linear scan for any item of type 4; it returns false for an empty list.
     */
    public boolean isWigetExist() {
        boolean isExist = false;
        for (int i = 0; i < mAppList.size(); i++) {
            // 4: app widget item
            if (mAppList.get(i).itemType == 4) {
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    /**
     * Throws IndexOutOfBoundsException when the list is empty. For example, items on screens 0, 2
     * and 1 give 2.
     */
    public int getAppMaxScreen() {
        int screen = mAppList.get(0).screen;
        for (int i = 1; i < mAppList.size(); i++) {
            if (mAppList.get(i).screen > screen) {
                screen = mAppList.get(i).screen;
            }
        }
        return screen;
    }

    /**
     * Returns a new list, so removing items from it does not change mAppList, though the items
     * themselves are shared.
     */
    public ArrayList<ItemInfo> getNthScreenApp(int n) {
        ArrayList<ItemInfo> apps = new ArrayList<ItemInfo>();
        for (ItemInfo info : mAppList) {
            if (info.screen == n) {
                apps.add(info);
            }
        }
        return apps;
    }

    /**
     * Rebuilds mAppList from every row of the provider. Row types 0, 2 and 4 become
     * ApplicationInfo, CustomViewInfo and AppWidgetInfo, and other types are dropped. The list is
     * then sorted into layout order.
     */
    private void getAllApp(Context context) {
        final ContentResolver contentResolver = context.getContentResolver();
        final PackageManager manager = context.getPackageManager();
        mAppList.clear();

        // If the query returns null, the first getColumnIndexOrThrow throws NullPointerException.
        // The outer catch logs it and the list stays empty.
        final Cursor c = contentResolver.query(LauncherSettings.CONTENT_URI,
                null, null, null, null);
        try {
            final int idIndex = c.getColumnIndexOrThrow("_id");
            final int intentIndex = c
                    .getColumnIndexOrThrow("intent");
            final int titleIndex = c.getColumnIndexOrThrow("title");
            final int itemTypeIndex = c
                    .getColumnIndexOrThrow("itemType");
            final int screenIndex = c
                    .getColumnIndexOrThrow("screen");
            final int cellXIndex = c
                    .getColumnIndexOrThrow("cellX");
            final int cellYIndex = c
                    .getColumnIndexOrThrow("cellY");
            final int spanXIndex = c
                    .getColumnIndexOrThrow("spanX");
            final int spanYIndex = c
                    .getColumnIndexOrThrow("spanY");
            // Fails the whole load with IllegalArgumentException if the iconResource column is
            // missing, even though its index is not kept.
            c.getColumnIndexOrThrow("iconResource");
            final int iconIndex = c.getColumnIndexOrThrow("icon");
            final int layoutResourceIndex = c
                    .getColumnIndexOrThrow("layoutResource");
            final int appWidgetIdIndex = c
                    .getColumnIndexOrThrow("appWidgetId");
            Intent intent;
            String intentDescription;
            // Each row has its own try, so one bad row is logged and skipped while the rest still
            // load.
            while (c.moveToNext()) {
                try {
                    int itemType = c.getInt(itemTypeIndex);
                    intent = null;
                    intentDescription = c.getString(intentIndex);
                    if (intentDescription != null) {
                        try {
                            // An unparsable intent string leaves intent null, so an application
                            // item then carries a null intent.
                            intent = Intent.parseUri(intentDescription, 0);
                            manager.resolveActivity(intent, 0);
                        } catch (URISyntaxException e) {
                        }
                    }
                    // 0: application, 2: custom view, 4: app widget
                    switch (itemType) {
                        case 0:
                            ApplicationInfo info = new ApplicationInfo();
                            info.id = c.getLong(idIndex);
                            info.screen = c.getInt(screenIndex);
                            info.cellX = c.getInt(cellXIndex);
                            info.cellY = c.getInt(cellYIndex);
                            info.spanX = c.getInt(spanXIndex);
                            info.spanY = c.getInt(spanYIndex);
                            info.title = c.getString(titleIndex);
                            info.intent = intent;
                            info.drawable = c.getString(iconIndex);
                            info.itemType = 0;
                            mAppList.add(info);
                            break;
                        case 2:
                            CustomViewInfo infoCustom = new CustomViewInfo();
                            infoCustom.id = c.getLong(idIndex);
                            infoCustom.screen = c.getInt(screenIndex);
                            infoCustom.cellX = c.getInt(cellXIndex);
                            infoCustom.cellY = c.getInt(cellYIndex);
                            infoCustom.spanX = c.getInt(spanXIndex);
                            infoCustom.spanY = c.getInt(spanYIndex);
                            infoCustom.layout = c.getString(layoutResourceIndex);
                            infoCustom.title = c.getString(titleIndex);
                            infoCustom.itemType = 2;
                            // Decoded from the icon blob; a missing or undecodable blob leaves the
                            // icon null.
                            infoCustom.setIcon(getIconBitmap(c));

                            // Custom views without a stored intent keep whatever intent
                            // CustomViewInfo has by default.
                            if (null != intent) {
                                infoCustom.setIntent(intent);
                            }
                            mAppList.add(infoCustom);
                            break;
                        case 4:
                            AppWidgetInfo infoAppWidget = new AppWidgetInfo();
                            infoAppWidget.id = c.getLong(idIndex);
                            infoAppWidget.screen = c.getInt(screenIndex);
                            infoAppWidget.cellX = c.getInt(cellXIndex);
                            infoAppWidget.cellY = c.getInt(cellYIndex);
                            infoAppWidget.spanX = c.getInt(spanXIndex);
                            infoAppWidget.spanY = c.getInt(spanYIndex);
                            infoAppWidget.appWidgetId = c.getInt(appWidgetIdIndex);
                            infoAppWidget.itemType = 4;
                            mAppList.add(infoAppWidget);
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
        // Orders by screen ascending, then by cellX+cellY ascending, then by larger cellX first.
        // For example, on one screen (0,0) has sum 0 and comes first. (1,0) and (0,1) both sum 1:
        // comparing lhs cellX 1 with rhs 0 returns -1, so (1,0) comes before (0,1).
        Collections.sort(mAppList, new Comparator<ItemInfo>() {
            @Override
            public int compare(ItemInfo lhs, ItemInfo rhs) {
                int rs = -1;
                if (lhs.screen < rhs.screen) {
                    rs = -1;
                } else if (lhs.screen > rhs.screen) {
                    rs = 1;
                } else {
                    if ((lhs.cellX + lhs.cellY) < (rhs.cellX + rhs.cellY)) {
                        rs = -1;
                    } else if ((lhs.cellX + lhs.cellY) > (rhs.cellX + rhs.cellY)) {
                        rs = 1;
                    } else {
                        rs = (lhs.cellX < rhs.cellX) ? 1 : ((lhs.cellX <= rhs.cellX) ? 0 : -1);
                    }
                }
                return rs;
            }
        });
    }

    /**
     * If the blob is null, data.length throws NullPointerException, which is caught and leaves the
     * icon null. BitmapFactory also returns null for bytes it cannot decode.
     */
    private Bitmap getIconBitmap(Cursor c) {
        final int iconIndex = c.getColumnIndexOrThrow("icon");
        byte[] data = c.getBlob(iconIndex);
        Bitmap icon = null;
        try {
            icon = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
        }
        return icon;
    }

    /**
     * Replaces any earlier registration; only one callbacks target is kept.
     */
    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = new WeakReference<LauncherModel.Callbacks>(callbacks);
    }

    /**
     * Creates a new task on every call, and AsyncTask.execute must run on the UI thread. Throws
     * NullPointerException if setCallbacks has not run, because the task's field initializer
     * dereferences mCallbacks.
     */
    public void startLoading(Activity activity) {
        mLoaderTask = new LoaderAppTask(activity);
        mLoaderTask.setReloadApp(false);
        mLoaderTask.execute("");
    }

    /**
     * Throws IndexOutOfBoundsException when no items are loaded.
     */
    public ItemInfo getLastItem() {
        return mAppList.get(mAppList.size() - 1);
    }

    public void clearApps() {
        mAppList.clear();
    }

    /**
     * Called in order: startBinding before loading, then bindItems with the shared list, then
     * endBinding, all on the UI thread.
     */
    public static interface Callbacks {
        public boolean startBinding(Activity activity);

        public void bindItems(ArrayList<ItemInfo> mAppList);

        public boolean endBinding(Activity activity);
    }

    /**
     * The callbacks are captured once, when the task is built. A later setCallbacks does not
     * affect a task that has already started, and if the referent is collected before then,
     * binding is skipped.
     */
    private class LoaderAppTask extends AsyncTask<String, Integer, ArrayList<ItemInfo>> {
        Callbacks callbacks = mCallbacks.get();
        private Activity activity;
        boolean isReload;

        public LoaderAppTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            if (callbacks != null && !isReload) {
                callbacks.startBinding(activity);
            }
        }

        @Override
        protected ArrayList<ItemInfo> doInBackground(String... params) {
            // Mutates the shared mAppList off the UI thread and returns that same list object
            // rather than a copy.
            getAllApp(activity);
            return mAppList;
        }

        @Override
        protected void onPostExecute(ArrayList<ItemInfo> result) {
            // startLoading always sets isReload to false, so binding runs whenever the callbacks
            // are still present; true would skip both the start and end of binding.
            if (callbacks != null && !isReload) {
                callbacks.bindItems(mAppList);
                callbacks.endBinding(activity);
            }
        }

        public void setReloadApp(boolean isReload) {
            this.isReload = isReload;
        }
    }

    private class CustomReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }

    }

}
