/*
 * Card that binds a feed item with the base holder's behaviour only, adding no views or clicks.
 */
package com.ralritec.app.ui.feed.cards;

import android.view.View;

import com.ralritec.core.models.FeedItem;

public class PlaceholderViewHolder extends FeedItemViewHolder {
    public PlaceholderViewHolder(View itemView, FeedActions actions) {
        super(itemView, actions);
    }

    @Override
    public void bind(FeedItem item) {
        super.bind(item);
    }
}
