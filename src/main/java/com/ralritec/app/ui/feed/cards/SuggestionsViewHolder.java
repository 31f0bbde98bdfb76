/*
 * Shows a horizontal strip of suggested profiles from a FollowFeedItem, with a button leading to
 * the invite screen. Taps on a profile are logged, remembered as the click target view and
 * forwarded to FeedActions.openProfile together with the bound item. Follow taps go to
 * FeedActions.followUser along with this card's adapter.
 */
package com.ralritec.app.ui.feed.cards;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.follow.ProfileListAdapter;
import com.ralritec.app.ui.social.InviteFriendsFragment;
import com.ralritec.core.models.FeedItem;
import com.ralritec.core.models.FollowFeedItem;
import com.ralritec.core.models.Profile;

public class SuggestionsViewHolder extends FeedItemViewHolder implements ProfileListAdapter.ProfileActionListener {
    private RecyclerView suggestionsList;
    private ProfileListAdapter suggestionsAdapter;
    private FollowFeedItem followItem;
    private FeedActions actions;

    public SuggestionsViewHolder(View itemView, FeedActions actions) {
        super(itemView, actions);
        this.actions = actions;

        suggestionsList = (RecyclerView) itemView.findViewById(R.id.recycler_view);
        itemView.findViewById(R.id.all_suggestions_button).setOnClickListener(this);

        LinearLayoutManager layoutManager;
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        // Lets the layout manager prefetch four items when the nested list is about to appear.
        layoutManager.setInitialPrefetchItemCount(4);

        suggestionsList.setNestedScrollingEnabled(false);
        suggestionsList.setOverScrollMode(View.OVER_SCROLL_ALWAYS);

        suggestionsList.setLayoutManager(layoutManager);
        suggestionsAdapter = new ProfileListAdapter(getContext(), 0, true);
        suggestionsAdapter.setItemLayout(R.layout.view_feed_suggested_user);
        suggestionsAdapter.setDisplayMode(1);
        suggestionsAdapter.setListener(this);

        suggestionsList.setAdapter(suggestionsAdapter);
    }

    /**
     * Item view of the last tapped suggestion; while it is null, getClickTargetView falls back to
     * the whole card.
     */
    private View lastTargetView;

    @Override
    public View getClickTargetView() {
        return lastTargetView == null ? itemView : lastTargetView;
    }

    @Override
    public void onProfileSelected(Profile profile) {
        // findViewHolderForItemId returns null when no attached holder has that id, which resets
        // the target to the whole card.
        RecyclerView.ViewHolder vh = suggestionsList.findViewHolderForItemId(profile.getId());
        lastTargetView = vh == null ? null : vh.itemView;

        App.getInstance().getEventsLogger().logEvent("feed_suggestions_open_profile");
        actions.openProfile(followItem, profile);
    }

    @Override
    public void bind(FeedItem item) {
        super.bind(item);

        if (item instanceof FollowFeedItem) {
            // Compared by reference, so rebinding the same item keeps the scroll position while a
            // new item scrolls back to the first profile. Items of other types leave the previous
            // list in place.
            boolean changed = followItem != item;
            followItem = (FollowFeedItem) item;

            suggestionsAdapter.setProfiles(followItem.getUsers());

            if (changed) {
                suggestionsList.scrollToPosition(0);
            }
        }
    }

    @Override
    public void onFollowClicked(Profile profile) {
        actions.followUser(profile, suggestionsAdapter);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.all_suggestions_button) {
            App.getInstance().getEventsLogger().logEvent("feed_suggestions_invite");
            App.getInstance().getCurrentActivity().openActivity(InviteFriendsFragment.class);
        } else {
            super.onClick(v);
        }
    }
}
