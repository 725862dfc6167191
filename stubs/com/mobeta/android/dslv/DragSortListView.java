// Stand-in for the DragSortListView library's list: a plain ListView where a long press on a row
// starts a drag, and lifting over another row reports drop(from, to). There is no floating row
// view and the XML attributes are ignored.
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener mDropListener;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private int mFrom = INVALID_POSITION;
    private boolean mDragging;

    private final Runnable mStartDrag = new Runnable() {
        @Override
        public void run() {
            if (mFrom == INVALID_POSITION || mDropListener == null) {
                return;
            }
            mDragging = true;
        }
    };

    public DragSortListView(Context context) {
        this(context, null);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mStartDrag);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mDragging) {
            // The rows get ACTION_CANCEL; this event and the rest are handled here.
            dragEvent(ev);
            return true;
        }
        watchForLongPress(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragging) {
            dragEvent(ev);
            return true;
        }
        watchForLongPress(ev);
        return super.onTouchEvent(ev);
    }

    /** Before a drag: a press held still for the long-press timeout starts one. */
    private void watchForLongPress(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            removeCallbacks(mStartDrag);
            mDownX = ev.getX();
            mDownY = ev.getY();
            mFrom = pointToPosition((int) mDownX, (int) mDownY);
            if (mFrom != INVALID_POSITION) {
                postDelayed(mStartDrag, ViewConfiguration.getLongPressTimeout());
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (Math.abs(ev.getX() - mDownX) > mTouchSlop
                    || Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                removeCallbacks(mStartDrag);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            removeCallbacks(mStartDrag);
            break;
        default:
            break;
        }
    }

    /** During a drag: drop on the row under the finger. */
    private void dragEvent(MotionEvent ev) {
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_UP:
            int to = pointToPosition((int) ev.getX(), y);
            if (to == INVALID_POSITION && getChildCount() > 0
                    && y >= getChildAt(getChildCount() - 1).getBottom()) {
                to = getCount() - 1;
            }
            int from = mFrom;
            endDrag(ev);
            if (to != INVALID_POSITION && mDropListener != null) {
                mDropListener.drop(from, to);
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            endDrag(ev);
            break;
        default:
            break;
        }
    }

    private void endDrag(MotionEvent ev) {
        mDragging = false;
        mFrom = INVALID_POSITION;
        // Let ListView reset its own touch state.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }
}
