/*
 * Wraps ViewPager so that both touch interception and the pager's own touch handling run only
 * while isSupportSlide is true. Otherwise the pager neither steals touches from its children nor
 * consumes any, and swiping does not change pages.
 */
package com.cyneza.crm.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class GiraffeViewPager extends ViewPager{

    boolean isSupportSlide = false;

    public GiraffeViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isSupportSlide) {
            return super.onInterceptTouchEvent(ev);
        }
        // Returning false leaves the event with the child views.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isSupportSlide) {
            return super.onTouchEvent(ev);
        }
        // Returning false means the pager does not consume the touch.
        return false;
    }

    public void setIsSupportSlide(boolean b) {
    }

}
