/*
 * Bridges call log changes to a handler. The handler passed in is also the observer's callback
 * handler, so onChange runs on that handler's thread.
 */
package cn.dradaria.zbiglauncher.model;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import cn.dradaria.zbiglauncher.ui.RecordFragment;

/**
 * Watches the call log. On each change it rebuilds the grouped log on a worker thread, the same
 * way RecordFragment loads it, and sends it to the handler as the message's obj.
 */
public class RecordObserver extends ContentObserver {

    private Context mContext;

    private Handler mHandler;

    public RecordObserver(Context context, Handler handler) {
        super(handler);
        mContext = context;
        mHandler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        // The rebuild queries off the handler's thread, and a new thread starts for every change.
        new Thread() {
            @Override
            public void run() {
                mHandler.obtainMessage(0, RecordFragment.getPersonRecord(mContext)).sendToTarget();
            }
        }.start();
    }
}
