/*
 * ScrollView that never scrolls by itself to reveal a child: it refuses rectangle requests and
 * ignores focus changes in its children.
 */
package com.ralritec.app.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class NonFocusingScrollView extends ScrollView {
    public NonFocusingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        return false;
    }

    /**
     * Skips the default focus handling entirely.
     */
    @Override
    public void requestChildFocus(View child, View focused) {
    }
}
