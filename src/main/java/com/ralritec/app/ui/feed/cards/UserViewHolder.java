/*
 * Card for a user feed item; any click routed to its onClick opens the item's user profile through
 * FeedActions, bypassing the base click handling.
 */
package com.ralritec.app.ui.feed.cards;

import android.view.View;

import com.ralritec.core.models.FeedItem;

public class UserViewHolder extends FeedItemViewHolder {
    private FeedActions actions;

    public UserViewHolder(View itemView, FeedActions actions) {
        super(itemView, actions);
        this.actions = actions;
    }

    @Override
    public void bind(FeedItem item) {
        super.bind(item);
    }

    @Override
    public void onClick(View v) {
        actions.openProfile(item, item.getUser());
    }
}
