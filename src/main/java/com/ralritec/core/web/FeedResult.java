package com.ralritec.core.web;

import com.ralritec.core.models.FeedItem;
import com.ralritec.core.models.PinnedFeedItem;

import java.util.List;

/**
 * A page of feed items, or the pinned items at the top of the feed.
 */
public class FeedResult extends ServiceResult {
    private List<FeedItem> feed;
    private List<PinnedFeedItem> pinnedItems;

    public List<FeedItem> getFeed() {
        return feed;
    }

    public List<PinnedFeedItem> getPinnedItems() {
        return pinnedItems;
    }
}
