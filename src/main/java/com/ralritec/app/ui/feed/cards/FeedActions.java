/*
 * Host callbacks a feed card uses for paging, refreshing, dismissing items, reporting positions,
 * opening profiles or the post composer, following users and toggling the filter.
 */
package com.ralritec.app.ui.feed.cards;

import com.ralritec.app.ui.follow.ProfileListAdapter;
import com.ralritec.core.models.FeedItem;
import com.ralritec.core.models.Profile;
import com.ralritec.core.models.User;

public interface FeedActions {
    void onLoadMore();
    void onItemPositionChanged(FeedItem item, int position);

    void openCreatePost();

    void setFilterActive(boolean active);

    void followUser(Profile profile, ProfileListAdapter adapter);

    void openProfile(FeedItem item, User target);

    void onRefresh();

    void onItemDismissed(FeedItem item);
}
