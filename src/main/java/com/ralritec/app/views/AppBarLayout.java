/*
 * A Material AppBarLayout whose default CoordinatorLayout behavior skips the stop-of-nested-scroll
 * handling that follows a fling. A fling sets a flag, and the next onStopNestedScroll clears that
 * flag without calling the superclass. Later stops are forwarded as touch-type stops.
 */
package com.ralritec.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

@CoordinatorLayout.DefaultBehavior(AppBarLayout.AppBehavior.class)
public class AppBarLayout extends com.google.android.material.appbar.AppBarLayout {

    public AppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static class AppBehavior extends com.google.android.material.appbar.AppBarLayout.Behavior {
        private boolean skipNextStop = false;

        @Override
        public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, com.google.android.material.appbar.AppBarLayout child, View target, int type) {
            if(!skipNextStop) {
                // Always forwarded as TYPE_TOUCH, whatever the incoming type.
                super.onStopNestedScroll(coordinatorLayout, child, target, ViewCompat.TYPE_TOUCH);
            }

            // Cleared on every stop, so exactly one stop is skipped after each fling.
            skipNextStop = false;
        }

        @Override
        public boolean onNestedFling(CoordinatorLayout coordinatorLayout, com.google.android.material.appbar.AppBarLayout child, View target, float velocityX, float velocityY, boolean consumed) {
            // Returns false without calling the superclass fling handling, so this behavior
            // consumes no fling.
            skipNextStop = true;
            return false;
        }
    }
}
