/*
 * Root RecyclerView holder for feed cards; concrete subclasses must implement onBind, which takes
 * an untyped item.
 */
package com.ralritec.app.ui.feed.cards;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class AbstractFeedHolder extends RecyclerView.ViewHolder {
    public AbstractFeedHolder(View itemView) {
        super(itemView);
    }

    public abstract void onBind(Object vh);
}
