package com.ralritec.app.ui.feed.cards;

/**
 * Callbacks for feed-level states: dismissal, retry, an empty feed and expansion.
 */
public interface FeedListener {
    void onDismiss2();
    void onRetry();
    void onEmpty();

    void onExpand();
}
