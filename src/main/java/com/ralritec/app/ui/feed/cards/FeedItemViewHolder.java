/*
 * Abstract holder that binds a feed item's author name and title, relative date, avatar and vote
 * controls, and sends taps to the shared FeedActions listener. The constructor looks up each
 * optional view, wires the click listeners, and hides the vote row unless the subclass enables
 * votes. The handleGenericClicks and enableVotes hooks are called from this constructor, so
 * overrides run before subclass fields are set and must not read them. bind stores the item that
 * later click and vote callbacks report, so it must run before any of them fire.
 */
package com.ralritec.app.ui.feed.cards;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.ralritec.R;
import com.ralritec.app.ui.common.widgets.BadgeUtils;
import com.ralritec.app.ui.common.widgets.VoteController;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.app.views.TextViewFixTouchConsume;
import com.ralritec.core.models.FeedItem;

import app.bundle.DateUtils;
import app.bundle.StringUtils;

/**
 * Holder generic to all feed items (user posts and items).
 */
public abstract class FeedItemViewHolder
        extends AbstractFeedHolder
        implements View.OnClickListener, VoteController.VoteListener {

    private FeedActions listener;
    protected FeedItem item;
    protected AvatarDraweeView avatarView;
    protected TextView titleView;
    protected TextView dateView;

    public VoteController voteHelper;

    public FeedItemViewHolder(View view, FeedActions listener) {
        super(view);

        this.listener = listener;

        avatarView = (AvatarDraweeView) view.findViewById(R.id.feed_avatar);
        titleView = (TextView) view.findViewById(R.id.feed_title);
        dateView = (TextView) view.findViewById(R.id.feed_date);

        if (titleView != null) {
            // This movement method is needed for the TitleClickSpan set in bind to receive taps.
            titleView.setMovementMethod(TextViewFixTouchConsume.LinkTouchMovementMethod.getInstance());
        }

        if (handleGenericClicks()) {
            // A layout without a feed_item view takes the whole row as its click target.
            View target = view.findViewById(R.id.feed_item);
            if (target == null) {
                target = view;
            }

            target.setOnClickListener(this);
        }

        if (avatarView != null) {
            avatarView.setOnClickListener(this);
        }

        // The controller is created for every holder, even when votes are hidden, because bind
        // always calls setVotable on it.
        voteHelper = VoteController.bind(view, this);
        if (!enableVotes()) {
            View votesParent = view.findViewById(R.id.votes_parent);
            if (votesParent != null) {
                votesParent.setVisibility(View.GONE);
            }
        }
    }

    public void bind(FeedItem feedItem) {
        item = feedItem;

        // When the item has no user, the title, date, avatar and votes keep whatever a previous
        // bind left, but item still points to the new one.
        if (item.getUser() == null) {
            return;
        }

        if (titleView != null) {
            String userName = StringUtils.sanitizeBidi(feedItem.getUser().getName());
            CharSequence badged = BadgeUtils.getBadgedName(titleView.getContext(), feedItem.getUser());
            SpannableStringBuilder titleBuilder = new SpannableStringBuilder(badged);
            titleBuilder.append(" ").append(feedItem.getTitle());

            // The bold, non-underlined profile span covers the first userName.length() characters
            // of the built title, measured on the bidi-sanitized name rather than on the badged
            // text.
            titleBuilder.setSpan(new TitleClickSpan(feedItem), 0, userName.length(), 0);

            titleView.setText(titleBuilder);
        }

        if (dateView != null) {
            dateView.setText(DateUtils.formatRelativeSigned(feedItem.getDate(), false, getContext()));
        }

        if (avatarView != null) {
            avatarView.setUser(feedItem.getUser());
            avatarView.setImageURI(feedItem.getUser().getAvatarUrl());
        }

        voteHelper.setVotable(feedItem);
    }

    protected boolean handleGenericClicks() {
        return true;
    }

    protected Context getContext() {
        return itemView.getContext();
    }

    public View getClickTargetView() {
        return itemView;
    }

    @Override
    public void onBind(Object feedItem) {
        bind((FeedItem) feedItem);
    }

    @Override
    public void onClick(View view) {
        // Taps on the avatar open the author's profile; any other registered target reports the
        // item as dismissed.
        if (view.getId() == R.id.feed_avatar) {
            listener.openProfile(item, item.getUser());
        } else {
            listener.onItemDismissed(item);
        }
    }

    public void updateVotes() {
        voteHelper.refresh();
    }

    @Override
    public void onVoteClick(int vote) {
        // The vote value is passed on unchanged as the second argument.
        listener.onItemPositionChanged(item, vote);
    }

    protected boolean enableVotes() {
        return false;
    }

    private class TitleClickSpan extends ClickableSpan {

        private FeedItem feedItem;

        public TitleClickSpan(FeedItem feedItem) {
            this.feedItem = feedItem;
        }

        @Override
        public void onClick(View widget) {
            listener.openProfile(feedItem, feedItem.getUser());
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setFakeBoldText(true);
            ds.setUnderlineText(false);
        }
    }
}
