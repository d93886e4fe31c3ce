package com.cyneza.crm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Gallery;

/**
 * A horizontally scrolling adapter view: one row of the adapter at a time, side by side. It takes
 * a horizontal drag from its children, which keep their taps.
 */
public class HorizontalListView extends Gallery {
    private final int mTouchSlop;
    private float mDownX;

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                return Math.abs(ev.getX() - mDownX) > mTouchSlop;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The child took the tap: end the gesture begun on ACTION_DOWN without a click or long press.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                onTouchEvent(cancel);
                cancel.recycle();
                break;
        }
        return false;
    }
}
