/*
 * ScrollView whose touch scrolling can be turned off and that never moves itself to show a focused
 * child, a requested child rectangle, or a scrollBy offset.
 */
package com.ralritec.app.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;

public class LessonsFragmentScroll extends ScrollView {

    private boolean scrollingEnabled = true;

    public LessonsFragmentScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isScrollingEnabled() {
        return scrollingEnabled;
    }
    // disable scrolling to focused views
    @Override
    public ArrayList<View> getFocusables(int direction) {
        // An empty list leaves focus search nothing inside this view to move to.
        return new ArrayList<>();
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While disabled, returning false in both touch methods leaves touches to children and
        // does not scroll.
        return isScrollingEnabled() ? super.onInterceptTouchEvent(ev) : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isScrollingEnabled() ? super.onTouchEvent(ev) : false;
    }

    public void setEnableScrolling(boolean scrollable) {
        scrollingEnabled = scrollable;
    }

    @Override
    public void scrollBy(int x, int y) {
        // Every scrollBy call is ignored; scrollTo is not overridden and still moves the view.
        return;
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        // Returning false ignores children's requests to be brought on screen.
        return false;
    }
}
