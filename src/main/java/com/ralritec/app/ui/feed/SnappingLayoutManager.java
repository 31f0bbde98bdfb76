/*
 * A smooth scroller for RecyclerView that uses SNAP_TO_START, so a scroll ends with the target
 * view at the top of the list.
 */
package com.ralritec.app.ui.feed;

import android.content.Context;

import androidx.recyclerview.widget.LinearSmoothScroller;

class SnappingLayoutManager extends LinearSmoothScroller {
    SnappingLayoutManager(FeedFragment feedFragment, Context context) {
        super(context);
    }

    @Override
    protected int getVerticalSnapPreference() {
        return SNAP_TO_START;
    }
}
