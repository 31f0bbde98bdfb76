/*
 * Loads a profile's comment feed 20 items per request and exposes the accumulated list and a
 * status value, adPosition, to CommentsFragment. Every load goes through loadFeed. It posts the
 * status and calls Profile/GetFeedComments with the current offset and filter. It then groups type
 * 402 items by user, appends the result and advances the offset. The refreshing flag allows one
 * request at a time, the loading flag stops paging after a short page, and requestGeneration drops
 * responses that arrive after a filter change.
 */
package com.ralritec.app.ui.profile.comments;

import android.util.SparseArray;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.crashlytics.android.Crashlytics;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.base.PagedFeedViewModel;
import com.ralritec.core.models.FeedItem;
import com.ralritec.core.web.FeedResult;
import com.ralritec.core.web.ParamMap;

import java.util.ArrayList;
import java.util.List;

public class CommentsViewModel extends PagedFeedViewModel {
  private int filter;
  private int profileId;
  /**
   * Raised on each filter change; a response whose captured value differs from it is ignored.
   */
  private int requestGeneration;
  private MutableLiveData<List<FeedItem>> feedItems = new MutableLiveData<>();

  // Groups consecutive challenge items of the same user into a single item
  private List<FeedItem> mergeChallengeItems(List<FeedItem> feed) {
    // Users are matched by id across the whole page, not only among neighbouring items. A user's
    // first type 402 item stays in place. A second one replaces it with a new type 444 item
    // holding both, and any further ones join that group. For example, [A:402 id 5, B:other, A:402
    // id 9] becomes [444 id -5 (toId 5, fromId 9, holding 5 and 9), B]. If anything throws, the
    // exception is logged and the page is returned unmerged.
    try {
      SparseArray<FeedItem> usersSeen = new SparseArray<>();
      List<FeedItem> mergedFeed = new ArrayList<>();
      for (FeedItem item : feed) {
        if (item.getType() == 402) {
          int userId = item.getUser().getId();
          FeedItem knownItem = usersSeen.get(userId);
          if (knownItem == null) {
            usersSeen.put(userId, item);
            mergedFeed.add(item);
          } else {
            if (knownItem.getType() == 402) {
              FeedItem merged = new FeedItem();
              merged.setUser(knownItem.getUser());
              merged.setType(444);
              merged.setDate(knownItem.getDate());
              merged.setMerged(new ArrayList<>());
              merged.getMerged().add(knownItem);
              merged.getMerged().add(item);
              merged.setId(-knownItem.getId());
              merged.setToId(knownItem.getId());

              int index = mergedFeed.indexOf(knownItem);
              knownItem = merged;
              usersSeen.put(userId, knownItem);
              mergedFeed.remove(index);
              mergedFeed.add(index, merged);
            } else {
              knownItem.getMerged().add(item);
            }

            knownItem.setFromId(item.getId());
          }

          // Null only for a user's first item, so single items keep their own title; a group's
          // title is a plural string of its size.
          if (knownItem != null) {
            knownItem.setTitle(App.getInstance().getResources().getQuantityString(R.plurals.feed_grouped_challenge_text, knownItem.getMerged().size(), knownItem.getMerged().size()));
          }
        } else {
          mergedFeed.add(item);
        }
      }
      return mergedFeed;
    } catch (Exception e) {
      Crashlytics.logException(e);
    }

    return feed;
  }

  private void loadFeed(boolean reset) {
    // Allows one request at a time. loading becomes true after a page shorter than 20, and from
    // then on calls return here.
    if (refreshing) return;
    if (loading) return;

    if (!webService.isNetworkAvailable()) {
      clearFeed();
      adPosition.setValue(14);
      return;
    }

    refreshing = true;
    // A reset load posts nothing here. Otherwise it posts 1 for the first page (offset 0) and 13
    // for later pages.
    if (!reset) adPosition.setValue(offset != 0 ? 13 : 1);
    final int generation = requestGeneration;

    App.getInstance().getWebService().request(FeedResult.class, "Profile/GetFeedComments",
        ParamMap.create()
            .add("profileId", profileId)
            .add("index", offset)
            .add("count", 20)
            .add("filter", filter),
        result -> {
          if (generation != requestGeneration) return;
          refreshing = false;

          if (!result.isSuccessful()) {
            adPosition.setValue(3);
            return;
          }

          // The offset grows by the raw count received, not the merged count. With offset 0, 20
          // received gives offset 20 and status 0, and paging goes on. With offset 20, 7 received
          // gives offset 27, status 11 and loading true.
          int received = result.getFeed().size();
          List<FeedItem> items = mergeChallengeItems(result.getFeed());
          loading = received < 20;
          offset += received;

          List<FeedItem> feed = feedItems.getValue();
          // The current list is extended in place and posted again, so observers always get the
          // whole list.
          feed.addAll(items);
          feedItems.setValue(feed);
          adPosition.setValue(received < 20 ? 11 : 0);
        });
  }

  private void clearFeed() {
    feedItems.setValue(new ArrayList<>());
    resetFeed();
  }

  @Override
  public void requestAds() {
    clearFeed();
    loadFeed(false);
  }

  public boolean hasItems() {
    return feedItems.getValue() != null && !feedItems.getValue().isEmpty();
  }

  public LiveData<List<FeedItem>> getFeedItems() {
    // Each call also starts a load, unless a request is already running.
    if (feedItems.getValue() == null) feedItems.setValue(new ArrayList<>());

    loadFeed(false);

    return feedItems;
  }

  public void loadNextPage() {
    loadFeed(false);
  }

  public void refreshFeed() {
    clearFeed();
    loadFeed(true);
  }

  @Override
  protected String getPlacementKey() {
    return null;
  }

  public void setFilter(int filter) {
    if (this.filter == filter) return;

    this.filter = filter;
    requestGeneration++;

    clearFeed();
    // Clearing refreshing lets the new request start while an older one is still pending. That
    // older response is then dropped by the generation check.
    refreshing = false;
    loadFeed(false);
  }

  public void setProfileId(int profileId) {
    this.profileId = profileId;
  }
}
