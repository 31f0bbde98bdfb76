/*
 * Loads a paged feed for the home screen (null profileId) or for one profile, from a web service
 * or, when offline, from a local database. loadFeedPage sends a request tagged with a request id.
 * handleFeedResult groups each user's challenge items, adds follow-suggestion and ad rows, and
 * emits the list through the inherited feedData, while the inherited adPosition carries numeric
 * state codes. Pinned items and follow suggestions load alongside the first home-feed page and are
 * joined through pinnedState. profileId is read by every load, so setProfileId comes before
 * requestAds, which resets and loads the first page; loadMore appends, LoadMoreTask prepends newer
 * items and retryLoad reloads.
 */
package com.ralritec.app.ui.feed;

import android.util.Log;
import android.util.SparseArray;

import androidx.lifecycle.LiveData;

import com.crashlytics.android.Crashlytics;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.data.repository.ProfileDashboardLoader;
import com.ralritec.app.ui.base.PagedFeedViewModel;
import com.ralritec.core.models.FeedItem;
import com.ralritec.core.models.FollowFeedItem;
import com.ralritec.core.models.IUserItem;
import com.ralritec.core.models.Item;
import com.ralritec.core.models.PinnedFeedItem;
import com.ralritec.core.models.Profile;
import com.ralritec.core.models.Votable;
import com.ralritec.core.room.DatabaseCallback;
import com.ralritec.core.web.FeedResult;
import com.ralritec.core.web.GetUsersProfileResult;
import com.ralritec.core.web.ParamMap;

import app.courses.ItemListLiveData;
import app.courses.SingleLiveEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FeedViewModel extends PagedFeedViewModel {
    /**
     * Null selects the home feed; a value selects that profile's feed and turns off pinned items
     * and follow suggestions.
     */
    private Integer profileId;
    private boolean isDetached;
    private boolean isOwnProfile;
    /**
     * Time of the last failed load; loadMore ignores calls within 300 ms of it.
     */
    private long lastLoadTime;

    // 0: nothing loaded, 1: pinned items loaded, 2: feed loaded before pinned items, 3: pinned items shown
    private int pinnedState = 0;
    /**
     * Switches paging to Profile/GetFeedHighlights, which pages by row index and skips pinned
     * items and the local cache.
     */
    private boolean highlightsEnabled = false;

    private boolean postsOnly = false;

    /**
     * Items inserted before any feed existed; handleFeedResult puts them on top of the next first
     * page and clears the list.
     */
    private ArrayList<Item> pendingItems = new ArrayList<>();
    /**
     * Raw items of the last page before grouping; these, not the grouped rows, are written to the
     * database.
     */
    private List<FeedItem> feedItems = new ArrayList<>();

    private List<PinnedFeedItem> pinnedItems;
    private SingleLiveEvent<List<PinnedFeedItem>> pinnedItemsData = new SingleLiveEvent<>();

    private final LoadMoreTask loadMoreTask = new LoadMoreTask();
    /**
     * Number of follow-suggestion rows already added; each one takes the next ten suggestions.
     */
    private int followBatches;
    private List<Profile> followSuggestions;

    /**
     * Returns the toId of the first FeedItem in the feed, or -1 when there is no list or no
     * FeedItem; LoadMoreTask uses it to ask for newer items.
     */
    private int getFirstToId() {
        List<Item> list = feedData.getValue().getItems();
        if (list == null) {
            return -1;
        }

        for (int i = 0; i < list.size(); i++) {
            Item item = list.get(i);
            if (item instanceof FeedItem) {
                return ((FeedItem) item).getToId();
            }
        }

        return -1;
    }

    // Groups the challenge items (type 402) of each user into one merged item (type 444)
    private List<FeedItem> dedupeChallengeItems(List<FeedItem> items) {
        // Keeps the order and puts a merged row where the user's first challenge item was.
        // Example: [A(402, user 5, id 10), B, C(402, user 5, id 8), D(402, user 5, id 7)]. A and B
        // are added; C replaces A with a 444 row holding [A, C], id -10, toId 10, fromId 8; D
        // joins it, giving fromId 7 and a title count of 3. The result is [merged, B]. Grouping is
        // per call, so items from different pages never merge, and any exception is logged and the
        // input is returned unchanged.
        try {
            SparseArray<FeedItem> groupedFeedItems = new SparseArray<>();
            List<FeedItem> processedItemsResult = new ArrayList<>();
            for (FeedItem item : items) {
                if (item.getType() != 402) {
                    processedItemsResult.add(item);
                    continue;
                }

                int userId = item.getUser().getId();
                FeedItem groupedItem = groupedFeedItems.get(userId);

                if (groupedItem == null) {
                    groupedFeedItems.put(userId, item);
                    processedItemsResult.add(item);
                } else if (groupedItem.getType() == 402) {
                    FeedItem mergedItem = new FeedItem();
                    mergedItem.setUser(groupedItem.getUser());
                    mergedItem.setType(444);
                    mergedItem.setDate(groupedItem.getDate());
                    mergedItem.setMerged(new ArrayList<>());
                    mergedItem.getMerged().add(groupedItem);
                    mergedItem.getMerged().add(item);
                    // The negated id of the first item keeps the merged row's id apart from that
                    // item's own id.
                    mergedItem.setId(-groupedItem.getId());
                    mergedItem.setToId(groupedItem.getId());

                    int position = processedItemsResult.indexOf(groupedItem);
                    groupedItem = mergedItem;
                    groupedFeedItems.put(userId, groupedItem);

                    processedItemsResult.remove(position);
                    processedItemsResult.add(position, groupedItem);
                    // fromId follows the latest item merged in, so paging carries on after it.
                    groupedItem.setFromId(item.getId());
                } else {
                    groupedItem.getMerged().add(item);
                    groupedItem.setFromId(item.getId());
                }

                // After a user's first challenge item groupedItem is still null, so only merged
                // rows get the plural title.
                if (groupedItem != null) {
                    String text = App.getInstance().getResources()
                            .getQuantityString(R.plurals.feed_grouped_challenge_text, groupedItem.getMerged().size(), groupedItem.getMerged().size());
                    groupedItem.setTitle(text);
                }
            }

            return processedItemsResult;
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return items;
    }

    private void loadFromCache() {
        // State 1 while the database reads; postValue can be called from any thread, including the
        // one the database callback runs on.
        adPosition.postValue(1);
        database.loadFeedItems(isOwnProfile, new DatabaseCallback() {
            @Override
            public void onSuccess(Object result) {
                feedItems = dedupeChallengeItems((List<FeedItem>) result);
                adPosition.postValue(0);
                pendingFeed.setItemsFrom(feedItems, 0, 0);
                feedData.postValue(pendingFeed);
            }

            @Override
            public void onError() {
            }
        });
    }

    private void loadFeedPage(final boolean isReload) {
        // A reload starts at offset 0 so handleFeedResult replaces the list; otherwise the page is
        // appended at the current offset.
        final int feedOffset = isReload ? 0 : offset;

        // Each load gets a new id, and replies whose id no longer matches are dropped, so a reset
        // or a newer load discards older replies.
        final int requestId = ++this.requestId;

        refreshing = true;

        Integer fromId = getLastFromId();

        if (!isReload) {
            adPosition.setValue(1);
        }

        // Pinned items and follow suggestions belong only to the home feed and are fetched once
        // until resetFeedItems clears them.
        if (pinnedItems == null && profileId == null) {
            fetchPinnedItems();
        }

        if (followSuggestions == null && profileId == null) {
            loadFollowSuggestions();
        }

        Log.i("FEED_LOAD", "Load more: fromId - " + fromId);

        if (highlightsEnabled) {
            ItemListLiveData currFeed = feedData.getValue();
            // Highlights mode pages by the current row count, which includes any inserted rows,
            // instead of by fromId.
            int index = currFeed != null ? currFeed.getItems().size() : 0;

            webService.request(FeedResult.class, "Profile/GetFeedHighlights", ParamMap.create()
                    .add("count", 20)
                    .add("index", index), result -> {
                if (requestId != this.requestId) {
                    return;
                }
                if (isDetached) {
                    return;
                }
                handleFeedResult(result, feedOffset);
            });

            return;
        }

        // Posts-only mode calls another endpoint but pages the same way by fromId.
        String method = postsOnly ? "Profile/GetFeedPosts" : "Profile/GetFeed";

        webService.request(FeedResult.class, method, ParamMap.create()
                .add("profileId", profileId)
                .add("count", 20)
                .add("fromId", fromId)
                .add("toId", null), result -> {
            if (requestId != this.requestId) {
                return;
            }
            if (isDetached) {
                return;
            }
            handleFeedResult(result, feedOffset);
        });

        // On the first page of the home feed or the user's own profile, the dashboard is reloaded
        // as well.
        if (fromId == null && (profileId == null || profileId == App.getInstance().getUserManager().getUserId())) {
            ProfileDashboardLoader.loadDashboard();
        }

    }

    public void fetchPinnedItems() {
        // Skipped when offline and in highlights mode; an empty list is not stored.
        if (!webService.isNetworkAvailable() || highlightsEnabled) {
            return;
        }

        webService.request(FeedResult.class, "Profile/GetFeedPinnedItems", null, result -> {
            if (result.isSuccessful()) {
                List<PinnedFeedItem> pinnedItems = result.getPinnedItems();
                if (pinnedItems.size() > 0) {
                    this.pinnedItems = pinnedItems;
                    // If the feed page came first (state 2), the pinned items show at once;
                    // otherwise state 1 makes handleFeedResult show them.
                    if (pinnedState == 2) {
                        showPinnedItems();
                    } else {
                        pinnedState = 1;
                    }
                }
            }
        });
    }

    private void loadFollowSuggestions() {
        webService.request(GetUsersProfileResult.class, "Profile/SearchUsers", null, result -> {
            if (result.isSuccessful()) {
                // Kept until resetFeedItems clears it; handleFeedResult takes ten at a time.
                followSuggestions = result.getUsers();
            }
        });
    }

    private void handleFeedResult(FeedResult result, int feedOffset) {
        if (result.isSuccessful()) {
            feedItems = result.getFeed();

            List<FeedItem> processedItems = feedItems;

            // On the first page of a profile feed the first five items stay ungrouped
            if (profileId != null && feedOffset == 0) {
                if (processedItems.size() > 5) {
                    // Example: a 12-item first page keeps items 0 to 4 as they are and groups only
                    // items 5 to 11; a page of five or fewer items stays fully ungrouped.
                    processedItems = new ArrayList<>(processedItems.subList(0, 5));
                    processedItems.addAll(dedupeChallengeItems(feedItems.subList(5, feedItems.size())));
                }
            } else {
                processedItems = dedupeChallengeItems(feedItems);
            }

            // Adds a batch of follow suggestions after every 20 feed items
            if (followSuggestions != null
                    && offset + processedItems.size() >= (followBatches + 1) * 20) {
                // Example: with followBatches 0, a 20-row first page at offset 0 passes 0 + 20 >=
                // 20 and takes suggestions 0 to 9; the next batch waits for 40 rows and uses 10 to
                // 19. A slice of fewer than three adds nothing and leaves followBatches as it was.
                int from = followBatches * 10;
                int to = Math.min(from + 10, followSuggestions.size());

                if (to - from >= 3) {
                    List<Profile> batchSuggestions = followSuggestions.subList(from, to);
                    // Shuffling a subList reorders that range of followSuggestions itself.
                    Collections.shuffle(batchSuggestions);

                    FollowFeedItem followFeedItem = new FollowFeedItem();
                    followFeedItem.setUsers(batchSuggestions);
                    // A negative id and type -5 keep this row apart from feed items, and
                    // getLastFromId skips it because it only reads types above 0.
                    followFeedItem.setId(-1000 - followBatches);
                    followFeedItem.setType(-5);
                    followBatches++;

                    processedItems.add(followFeedItem);
                }
            }

            // An empty page marks the feed complete (isComplete), which stops further loadMore
            // calls.
            loading = feedItems.size() == 0;

            // The last shown feed item gets the id of the last raw item as fromId, so getLastFromId
            // continues after the whole page even when the tail was merged.
            if (feedItems.size() > 0) {
                int id = feedItems.get(feedItems.size() - 1).getId();
                int last = processedItems.size() - 1;
                // Walks back past rows of type 0 or below, such as the follow row, stopping at
                // index 0. If the page ends with id 7 merged into a 444 row, dedupe has already
                // set that row's fromId to 7 and nothing changes.
                while (last > 0 && processedItems.get(last).getType() <= 0) {
                    last--;
                }
                FeedItem lastItem = processedItems.get(last);
                if (lastItem.getFromId() != id) {
                    lastItem.setFromId(id);
                }
            }

            // Completes the pinned handshake: state 1 means pinned items are waiting and are shown
            // now, and state 0 records 2 so fetchPinnedItems shows them when they arrive.
            if (pinnedState == 1) {
                showPinnedItems();
            } else if (pinnedState == 0) {
                pinnedState = 2;
            }

            if (feedOffset != 0) {
                // Later pages copy the current rows and append the new ones.
                items = new ArrayList<>(feedData.getValue().getItems());
                items.addAll(processedItems);
            } else {
                items = new ArrayList<>(processedItems);
                if (pendingItems.size() > 0) {
                    items.addAll(0, pendingItems);
                    pendingItems.clear();
                }
            }

            int adRowIndex = -1;

            // Example: with pageNumber 0 an ad is tried once the list reaches 10 rows, then at 30,
            // 50 and so on. pageNumber advances even when the account may not show an ad, so the
            // threshold still moves.
            if (items.size() >= (pageNumber * 20 + 10)) {
                if (App.getInstance().getAccountManager().canShowAd(getPlacementKey())) {
                    adRowIndex = insertAd(items, false, processedItems.size());
                }
                pageNumber++;
            }

            if (feedOffset == 0) {
                pendingFeed.setItemsFrom(items, feedOffset, 0);
                feedData.setValue(pendingFeed);
            } else if (processedItems.size() > 0) {
                int ins = items.indexOf(processedItems.get(0));
                // If the ad landed just before the page's first new row, the reported change
                // starts at the ad so the ad is included.
                if (adRowIndex != -1 && adRowIndex == ins - 1) {
                    ins = adRowIndex;
                }

                pendingFeed.setItemsState(items, ins, items.size(), 0);
                feedData.setValue(pendingFeed);
            }

            // Raw items are stored through saveCurrentUserFeedItems for the own profile (except
            // posts-only) and through saveFeedItems for the home feed outside highlights mode.
            if (isOwnProfile && !postsOnly) {
                database.saveCurrentUserFeedItems(feedItems);
            } else if (profileId == null && !highlightsEnabled) {
                database.saveFeedItems(feedItems);
            }

            // offset counts the processed rows of each page, follow row included, but not ad rows.
            offset += processedItems.size();
            refreshing = false;

            // State 11 after an empty, final page, and 0 otherwise.
            if (loading) {
                adPosition.setValue(11);
            } else {
                adPosition.setValue(0);
            }
        } else {
            refreshing = false;
            // State 3 signals failure; lastLoadTime makes loadMore ignore calls for the next 300
            // ms.
            adPosition.postValue(3);

            lastLoadTime = System.currentTimeMillis();
        }

        // Keeps loading while fewer than 10 rows have been counted; e.g. a first page grouped down
        // to 6 rows triggers the next page at once.
        if (result.isSuccessful() && !loading && offset < 10) {
            loadMore();
        }
    }

    private void resetFeedItems() {
        // Clears the inherited and local paging state so the next load starts from scratch.
        resetFeed();

        feedItems = new ArrayList<>();

        refreshing = false;
        followBatches = 0;
        followSuggestions = null;

        pinnedState = 0;
        pinnedItems = null;

        // In highlights mode the screen is also told to drop any pinned rows.
        if (highlightsEnabled) {
            pinnedItemsData.setValue(null);
        }
    }

    private void showPinnedItems() {
        // State 10 follows the pinned items, and pinnedState 3 stops them from being shown a
        // second time until a reset.
        pinnedItemsData.setValue(pinnedItems);
        adPosition.setValue(10);
        pinnedState = 3;
    }

    private boolean canUseLocalCache() {
        // The offline cache is used only for the home feed or the user's own feed in plain mode,
        // which are the feeds handleFeedResult stores.
        return (isOwnProfile || profileId == null) && !highlightsEnabled && !postsOnly;
    }

    public void insertItem(FeedItem item, int index) {
        List<Item> feedItems = feedData.getValue().getItems();
        // Before the first page exists, the item is queued and placed on top of that page.
        if (feedItems == null) {
            pendingItems.add(item);
            return;
        }

        // An index past the end appends; the live list is changed in place and then re-emitted.
        if (feedItems.size() > index) {
            feedItems.add(index, item);
        } else {
            feedItems.add(item);
        }

        pendingFeed.setItemsFrom(feedItems, index, 19);
        feedData.setValue(pendingFeed);
    }

    public Integer getLastFromId() {
        List<Item> items = feedData.getValue().getItems();
        if (items == null || items.size() == 0) {
            return null;
        }

        // Scans from the end for the last FeedItem with a type above 0, skipping ad and follow
        // rows; null means there are no rows, so the next request starts from the newest item.
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            if (item instanceof FeedItem && ((FeedItem) item).getType() > 0) {
                return ((FeedItem) item).getFromId();
            }
        }

        return null;
    }

    public LiveData<List<PinnedFeedItem>> getPinnedItemsData() {
        return pinnedItemsData;
    }

    public Integer getProfileId() {
        return profileId;
    }

    public LoadMoreTask getLoadMoreTask() {
        return loadMoreTask;
    }

    public boolean hasLoadedItems() {
        // offset counts loaded rows; after an offline start it holds the stored item count.
        return offset > 0;
    }

    public boolean isLoading() {
        // refreshing is true while a page request is in flight.
        return refreshing;
    }

    /**
     * True once a page came back empty, so no further pages are loaded.
     */
    public boolean isComplete() {
        // loading is true once a page has come back empty.
        return loading;
    }

    public void loadMore() {
        // This only throttles after a failure, because lastLoadTime is set only there.
        if (System.currentTimeMillis() - lastLoadTime < 300L) {
            return;
        }

        // One page at a time, and none once the feed is complete.
        if (!refreshing && !loading) {
            adPosition.setValue(1);
            loadFeedPage(false);
        }
    }

    @Override
    protected String getPlacementKey() {
        return App.getInstance().getString(R.string.feed_item);
    }

    public <T> T copyUserInfo(FeedItem src, T dst) {
        // Without a user nothing is copied and null is returned instead of dst.
        if (src.getUser() == null) {
            return null;
        }

        if (dst instanceof IUserItem) {
            IUserItem userItem = (IUserItem) dst;

            userItem.setUserId(src.getUser().getId());
            userItem.setUserName(src.getUser().getName());
            userItem.setAvatarUrl(src.getUser().getAvatarUrl());
            userItem.setXp(src.getUser().getXp());
            userItem.setLevel(src.getUser().getLevel());
            userItem.setAccessLevel(src.getUser().getAccessLevel());
            userItem.setBadge(src.getUser().getBadge());
        }

        if (dst instanceof Votable) {
            // A zero vote is skipped, so dst keeps whatever vote it had.
            if (src.getVote() != 0) {
                ((Votable) dst).setVote(src.getVote());
            }
        }

        return dst;
    }

    public boolean retryLoad() {
        // Refuses while a page is loading.
        if (refreshing) {
            return false;
        }

        if (webService.isNetworkAvailable()) {
            // Online: state 2, a full reset and a first-page reload, then true.
            adPosition.setValue(2);
            resetFeedItems();
            loadFeedPage(true);
            return true;
        } else {
            // Offline it returns false even when the cache is shown, so overrides treat it as no
            // network reload.
            if (canUseLocalCache()) {
                loadFromCache();
            } else {
                adPosition.postValue(3);
            }
        }

        return false;
    }

    @Override
    public void requestAds() {
        // Always starts from an empty feed, online or offline.
        resetFeedItems();

        if (webService.isNetworkAvailable()) {
            adPosition.setValue(1);
            loadFeedPage(false);
            Log.i("FEED_LOAD", "Load more: reload ");
        } else {
            if (canUseLocalCache()) {
                database.countFeedItems(isOwnProfile, new DatabaseCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        Integer count = (Integer) result;
                        // The stored count becomes offset, so hasLoadedItems is true and
                        // LoadMoreTask can run on the cached rows.
                        if (count > 0) {
                            offset = count;
                            loadFromCache();
                        } else {
                            adPosition.postValue(3);
                        }
                    }

                    @Override
                    public void onError() {
                        adPosition.postValue(3);
                    }
                });
            } else {
                // Feeds that are not cached have no offline source and fail at once with state 3.
                adPosition.setValue(3);
            }
        }
    }

    public void setHighlightsEnabled(boolean enableHighlights) {
        this.highlightsEnabled = enableHighlights;

        // Switching mode reloads the feed only while subscribed.
        if (subscribed) {
            requestAds();
        }
    }

    @Override
    protected void subscribeAds() {
        // The placement is marked active before the base class subscribes.
        App.getInstance().getAccountManager().setAdActive(getPlacementKey(), true);
        super.subscribeAds();
    }

    public void setPinnedState(int pinnedState) {
        this.pinnedState = pinnedState;
    }

    public void setPostsOnly(boolean postsOnly) {
        // Setting the same value does nothing, so there is no reload.
        if (this.postsOnly == postsOnly) {
            return;
        }

        this.postsOnly = postsOnly;

        if (subscribed) {
            requestAds();
        }
    }

    public void setProfileId(Integer id, boolean isOwner) {
        // Every load reads these, so they must be set before requestAds.
        profileId = id;
        isOwnProfile = isOwner;
    }

    // Loads the items newer than the first item in the feed and puts them on top
    public class LoadMoreTask implements Runnable {
        @Override
        public void run() {
            // Skipped before anything has loaded, and in highlights or posts-only mode, where
            // paging does not use toId.
            if (offset == 0 || highlightsEnabled || postsOnly) {
                return;
            }

            final int toId = FeedViewModel.this.getFirstToId();
            if (toId == -1) {
                return;
            }

            Log.i("FEED_LOAD", "Load more: toId - " + toId);
            webService.request(FeedResult.class, "Profile/GetFeed", ParamMap.create()
                    .add("profileId", profileId)
                    .add("count", 20)
                    .add("toId", toId), result -> {
                // New items are grouped on their own, so they never merge with groups already
                // shown.
                if (result.isSuccessful() && result.getFeed().size() > 0) {
                    final List<FeedItem> loadedItems = dedupeChallengeItems(result.getFeed());
                    List<Item> items = feedData.getValue().getItems();
                    // Records an insert of loadedItems.size() rows at index 0, then changes the
                    // live list in place before emitting it.
                    pendingFeed.setItemsState(items, 0, loadedItems.size(), 12);
                    items.addAll(0, loadedItems);
                    feedData.setValue(pendingFeed);

                    if (isOwnProfile) {
                        // Raw items are saved under the same split as in handleFeedResult.
                        database.saveCurrentUserFeedItems(result.getFeed());
                    } else if (profileId == null) {
                        database.saveFeedItems(result.getFeed());
                    }

                    if (loading) {
                        adPosition.setValue(11);
                    }
                }
                // State 15 is set after every reply, whether it succeeded, failed or was empty,
                // and after any 11.
                adPosition.setValue(15);
            });
        }
    }
}
