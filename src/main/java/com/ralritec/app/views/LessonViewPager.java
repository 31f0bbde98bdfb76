/*
 * ViewPager whose page can be frozen: while locked, it ignores swipes and the one-argument
 * setCurrentItem.
 */
package com.ralritec.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class LessonViewPager extends ViewPager {

    private boolean locked;

    public LessonViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false here and in onTouchEvent lets touches pass to children or parents while
        // locked.
        if (locked) return false;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (locked) return false;
        return super.onTouchEvent(ev);
    }

    @Override
    public void setCurrentItem(int item) {
        // Only this one-argument overload checks the lock.
        if (locked) return;
        super.setCurrentItem(item);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
