/*
 * Loads a discussion feed of posts in pages of 20 and publishes it through feedData, with status
 * values posted on adPosition. load picks a source: sort orders that have an entry in sortMap go
 * to the trends API through Retrofit, and all others go to the "Discussion/Search" web request.
 * Both paths share requestId so that only the newest response is applied, and both hand their
 * batch to onPostsLoaded. onPostsLoaded merges the batch into items, caches it when the feed is
 * the default one, inserts an ad once enough items exist, and advances offset. requestAds, refresh
 * and loadNextPage start loads, and when offline requestAds falls back to cached posts.
 */
package com.ralritec.app.ui.discussion;

import android.util.SparseIntArray;

import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.data.remote.RetroApiBuilder;
import com.ralritec.app.data.remote.api.TrendsApiService;
import com.ralritec.app.ui.base.PagedFeedViewModel;
import com.ralritec.core.models.Post;
import com.ralritec.core.room.DatabaseCallback;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.SearchDiscussionResult;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DiscussionFeedLoader extends PagedFeedViewModel {
    /**
     * When true, the database calls use the profile-only variants, and sort order 5 also counts as
     * the default feed.
     */
    private boolean filterEnabled;
    private Integer profileId;
    private SparseIntArray sortMap;
    /**
     * Starts at 10, which together with an empty searchQuery makes the feed the default one that
     * gets cached.
     */
    private int sortOrder;
    private String searchQuery;

    public DiscussionFeedLoader() {
        this.sortOrder = 10;
        this.searchQuery = "";
        this.sortMap = new SparseIntArray();
        // Sort orders served by the trends API, mapped to its sort type
        this.sortMap.put(10, 4);
        this.sortMap.put(8, 5);
        this.sortMap.put(9, 3);
        this.sortMap.put(1, 1);
        this.sortMap.put(2, 2);
        this.sortMap.put(4, 8);
        this.sortMap.put(5, 6);
    }

    private void load(boolean isRefresh, boolean isSplit) {
        // -1 marks a missing entry. For example, sortOrder 10 maps to 4 and goes to fetchTrends,
        // while sortOrder 3 has no entry and goes to searchPosts.
        int mappedValue = this.sortMap.get(this.sortOrder, -1);
        if (mappedValue != -1) {
            fetchTrends(isRefresh, isSplit, mappedValue);
        } else {
            searchPosts(isRefresh, isSplit);
        }
    }

    private void searchPosts(boolean isRefresh, boolean isSplit) {
        // A refresh restarts at index 0, and every other load continues from offset, which
        // onPostsLoaded moves forward.
        int curIndex = isRefresh ? 0 : this.offset;
        requestId++;
        // The captured id is compared again when the response arrives. If a newer request has
        // started since, the reply is dropped and loading is left for that newer request to clear.
        int currentRequestId = this.requestId;
        this.loading = true;
        webService.request(SearchDiscussionResult.class, "Discussion/Search",
                ParamMap.create().add("query", this.searchQuery).add("orderby", this.sortOrder).add("profileId", this.profileId)
                        .add("index", curIndex).add("count", 20), response -> {
                            if (currentRequestId != this.requestId) {
                                return;
                            }
                            if (response.isSuccessful()) {
                                // curIndex goes along so that onPostsLoaded can tell a first page
                                // (index 0, which replaces the items) from a later one (which
                                // appends).
                                onPostsLoaded(isSplit, curIndex, response.getPosts());
                            } else {
                                this.adPosition.postValue(3);
                            }
                            this.loading = false;
                        });
    }

    private void fetchTrends(boolean isRefresh, boolean isSplit, int action) {
        int curIndex = isRefresh ? 0 : this.offset;
        requestId++;
        int currentRequestId = this.requestId;
        this.loading = true;
        RetroApiBuilder.getClient("https://api.courses.example/v2/trends/", true).create(TrendsApiService.class)
                .getDiscussions(this.searchQuery, action, this.offset, 20, this.profileId != null ? this.profileId : App.getInstance().getUserManager().getUserId()).enqueue(new Callback<List<Post>>() {
            @Override
            public void onResponse(Call<List<Post>> call, Response<List<Post>> response) {
                if (currentRequestId != DiscussionFeedLoader.this.requestId) {
                    return;
                }
                if (response.isSuccessful()) {
                    onPostsLoaded(isSplit, curIndex, response.body());
                } else {
                    DiscussionFeedLoader.this.adPosition.postValue(3);
                }
                DiscussionFeedLoader.this.loading = false;
            }

            @Override
            public void onFailure(Call<List<Post>> call, Throwable th) {
                DiscussionFeedLoader.this.loading = false;
                DiscussionFeedLoader.this.adPosition.postValue(3);
            }
        });
    }

    /**
     * isSplit is the isDefaultFeed result from the callers and decides whether this batch is also
     * written to the database cache.
     */
    private void onPostsLoaded(boolean isSplit, int index, List<Post> posts) {
        if (isSplit) {
            // The first page clears the cached posts first, so the cache holds only the pages from
            // the latest reload.
            if (index == 0) {
                this.database.deletePosts(this.filterEnabled);
            }
            if (this.filterEnabled) {
                this.database.saveCurrentUserPosts(posts);
            } else {
                this.database.savePosts(posts);
            }
        }
        if (index != 0) {
            // Later pages copy the currently published items and append the batch to the copy.
            this.items = new ArrayList(this.feedData.getValue().getItems());
            this.items.addAll(posts);
        } else {
            this.items = new ArrayList(posts);
        }
        int adPos = -1;
        // Considers an ad once items reach pageNumber*20+10. For example, with pageNumber 1 that
        // is 30 items. pageNumber advances whenever the threshold is met, even when ads are turned
        // off for this placement.
        if (this.items.size() >= (this.pageNumber * 20) + 10) {
            if (App.getInstance().getAccountManager().shouldShowAds(getPlacementKey())) {
                adPos = insertAd(this.items, false, posts.size());
            }
            this.pageNumber++;
        }
        if (index == 0) {
            this.pendingFeed.setItemsFrom(this.items, index, 0);
            this.feedData.setValue(this.pendingFeed);
        } else if (posts.size() > 0) {
            // Starts the changed range at the first new post. For example, with 20 old items and
            // an ad inserted at 20, the first post sits at 21, so the range starts at 20.
            int insertPos = this.items.indexOf(posts.get(0));
            // Start the changed range at the ad if it was inserted right before this batch
            if (adPos != -1 && adPos == insertPos - 1) {
                insertPos = adPos;
            }
            this.pendingFeed.setItemsState(this.items, insertPos, this.items.size(), 0);
            this.feedData.setValue(this.pendingFeed);
        }
        // A batch shorter than 20 means the end was reached. For example, 13 posts set refreshing
        // and offset = index+13, and refreshing then stops loadNextPage.
        this.refreshing = posts.size() < 20;
        this.offset = index + posts.size();
        if (this.refreshing) {
            this.adPosition.postValue(11);
        } else {
            this.adPosition.postValue(0);
        }
    }

    private boolean isDefaultFeed() {
        // The feed is the default one with an empty query and sort order 10, or sort order 5 while
        // filterEnabled is set.
        if (this.searchQuery.isEmpty() && (this.sortOrder == 10 || (this.filterEnabled && this.sortOrder == 5))) {
            return true;
        }
        return false;
    }

    @Override
    protected String getPlacementKey() {
        return App.getInstance().getString(R.string.post_list_item);
    }

    /**
     * Unlike setQueryIfChanged, this also calls loadAds.
     */
    public void setSearchQuery(String query) {
        this.searchQuery = query;
        loadAds();
    }

    public void loadNextPage() {
        // Skips the call while a load is in flight, or once a short page has marked the end.
        if (!this.loading && !this.refreshing) {
            if (this.webService.isNetworkAvailable()) {
                this.adPosition.postValue(1);
                load(false, isDefaultFeed());
            } else {
                this.adPosition.postValue(3);
            }
        }
    }

    @Override
    public void requestAds() {
        // Resets the feed before loading, and when online loads through the same path as paging.
        resetFeed();
        final boolean defaultFeed = isDefaultFeed();
        if (this.webService.isNetworkAvailable()) {
            this.adPosition.postValue(1);
            load(false, defaultFeed);
            return;
        }
        // Offline, only the default feed may use the cache. Otherwise count stays 0 and status 3
        // is posted.
        this.database.countPosts(this.filterEnabled, new DatabaseCallback() {
            @Override
            public void onSuccess(Object data) {
                Integer count = 0;
                if (defaultFeed) {
                    count = (Integer) data;
                }
                if (count > 0) {
                    // offset becomes the cached count, so hasLoadedItems turns true and the next
                    // page continues after the cached posts.
                    DiscussionFeedLoader.this.offset = count;
                    DiscussionFeedLoader.this.adPosition.postValue(0);
                    DiscussionFeedLoader.this.database.loadPosts(DiscussionFeedLoader.this.filterEnabled, new DatabaseCallback() {
                        @Override
                        public void onSuccess(Object data) {
                            DiscussionFeedLoader.this.pendingFeed.setItemsFrom((List) data, 0, 0);
                            DiscussionFeedLoader.this.feedData.postValue(DiscussionFeedLoader.this.pendingFeed);
                        }

                        @Override
                        public void onError() {
                        }
                    });
                    return;
                }
                DiscussionFeedLoader.this.adPosition.postValue(3);
            }

            @Override
            public void onError() {
                DiscussionFeedLoader.this.adPosition.postValue(3);
            }
        });
    }

    /**
     * Returns false without doing anything while loading or offline. Otherwise it resets the feed
     * and reloads from index 0.
     */
    public boolean refresh() {
        if (this.loading) {
            return false;
        }
        if (!this.webService.isNetworkAvailable()) {
            return false;
        }
        resetFeed();
        this.adPosition.postValue(2);
        load(true, isDefaultFeed());
        return true;
    }

    public void setSortOrder(int orderBy) {
        // An unchanged order is ignored, and a new one resets the feed and reloads through
        // requestAds.
        if (this.sortOrder == orderBy) {
            return;
        }
        this.sortOrder = orderBy;
        requestAds();
    }

    /**
     * Only stores the values, which take effect on the next load.
     */
    public void setProfile(Integer profileId2, boolean profileOnly) {
        this.profileId = profileId2;
        this.filterEnabled = profileOnly;
    }

    public void setQueryIfChanged(String query) {
        if (!this.searchQuery.equals(query)) {
            this.searchQuery = query;
        }
    }

    public boolean hasLoadedItems() {
        // True once a page or the cached posts have moved offset past 0.
        return this.offset > 0;
    }
}
