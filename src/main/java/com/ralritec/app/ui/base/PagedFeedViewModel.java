/*
 * Keeps the state of a paged feed for a screen and inserts ads from the account manager into its
 * items. The constructor preloads three ads for the subclass's placement key and sets adPosition
 * to -1, while resetFeed publishes a new empty feed and increments requestId. loadAds requests ads
 * once per model and, when an ad arrives before any was inserted, calls insertAd on the current
 * feed. insertAd places the ad at a random index among the most recently loaded items and
 * republishes the list through pendingFeed.
 */
package com.ralritec.app.ui.base;

import android.os.Handler;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.ralritec.app.App;
import com.ralritec.app.ads.AdItem;
import com.ralritec.app.ads.NativeAdItem;
import com.ralritec.core.models.Item;
import com.ralritec.core.room.AppDatabase;
import com.ralritec.core.web.WebService;

import app.courses.ItemListLiveData;
import app.courses.SingleLiveEvent;
import app.bundle.RandomUtils;

import java.util.List;

@Deprecated
public abstract class PagedFeedViewModel extends androidx.lifecycle.ViewModel {

    protected final WebService webService;
    protected final AppDatabase database;

    protected SingleLiveEvent<ItemListLiveData> feedData = new SingleLiveEvent<>();
    /**
     * Reused holder for the feed value that is published after an ad has been inserted.
     */
    protected ItemListLiveData pendingFeed = new ItemListLiveData();
    protected boolean refreshing;
    protected boolean loading;
    protected int offset;
    protected int pageNumber;
    protected int requestId = 1;
    protected List items;
    protected MutableLiveData<Integer> adPosition;
    protected boolean adInserted;
    protected boolean subscribed;
    /**
     * Index of the last inserted ad; insertAd does not place a new ad at or just after it, and
     * resetFeed returns it to 0.
     */
    private int lastAdIndex = 0;

    public PagedFeedViewModel() {
        webService  = App.getInstance().getWebService();
        database = App.getInstance().getDatabase();
        subscribeAds();
        adPosition = new MutableLiveData<>();
        adPosition.setValue(-1);
    }

    protected void resetFeed() {
        feedData.setValue(new ItemListLiveData());
        offset = 0;
        lastAdIndex = 0;
        // Incremented on every reset.
        requestId++;
        loading = false;
        pageNumber = 0;
    }

    public void releaseAds() {
        try {
            // A feed with no value throws here and is caught below, so nothing is released.
            for (Item i : feedData.getValue().getItems()) {
                if (i instanceof NativeAdItem) {
                    if (((NativeAdItem)i).getNativeAd() != null) {
                        ((NativeAdItem)i).getNativeAd().destroy();
                        ((NativeAdItem)i).setNativeAd(null);
                    }
                }
            }
        } catch (Exception e) {
            // best-effort release; failures are ignored
        }
    }

    public LiveData<ItemListLiveData> getFeed() {
        return feedData;
    }

    public MutableLiveData<Integer> getAdPosition() {
        return adPosition;
    }

    public void onResume() {}

    public abstract void requestAds();

    public void loadAds() {
        // subscribed lets this run only once per model. The observer posts its work to a Handler
        // on the calling thread's looper and inserts with setValue true and at most 20 loaded
        // items.
        if (subscribed) return;
        requestAds();
        App.getInstance().getAccountManager().observeAds(getPlacementKey(), ad -> {
            new Handler().post(() -> {
                if (ad != null && !adInserted && feedData.getValue() != null) {
                    insertAd(feedData.getValue().getItems(), true, 20);
                }
            });
            return false;
        });
        subscribed = true;
    }

    protected void subscribeAds() {
        App.getInstance().getAccountManager().preloadAds(getPlacementKey(), 3);
    }

    protected abstract String getPlacementKey();

    protected int insertAd(List feed, boolean setValue, int totalLoaded) {
        // Returns -1 without changing the feed when ads are disabled for the placement, the feed
        // is null or has fewer than 10 items, or no ad is available.
        if (!App.getInstance().getAccountManager().isAdsEnabled(getPlacementKey()))
            return -1;
        if (feed == null || feed.size() < 10) //Do not insert Ad if less than 10 items recieved
            return -1;
        totalLoaded = Math.min(feed.size(), totalLoaded);
        AdItem ad = App.getInstance().getAccountManager().nextAd(getPlacementKey());
        if (ad != null) {
            int bounds;
            // bounds keeps the ad away from both ends of the loaded block: 4 loaded items give 1,
            // 2 give 0, and more than 4 give 2. For 30 items with 20 loaded the range is
            // randomInt(12, 28).
            if (totalLoaded <= 4) {
                bounds = Math.max(0, totalLoaded / 2 - 1); // When there are a low number of items, half the bounds
            } else {
                bounds = 2;
            }
            int pos = RandomUtils.randomInt(feed.size() - totalLoaded + bounds, feed.size() - bounds); // insert ads in the loaded items (+2 from either side)
            // If the chosen index is at or just after the previous ad, or past the end, the ad
            // goes to index size - 1, which puts it ahead of the current last item; with
            // lastAdIndex 15, a drawn 14 and 30 items it lands at 29.
            if (lastAdIndex + 1 >= pos || pos >= feed.size()) {
                pos = feed.size() - 1; // insert after loaded items, if the position is already before last ad
            }
            feed.add(pos, ad);
            adInserted = true;
            // The feed is published when the caller asks for it, or when the ad falls at or before
            // offset.
            if (setValue || pos <= offset) {
                // publish the updated feed
                pendingFeed.setItemsFrom(feed, pos, 4);
                feedData.setValue(pendingFeed);
            }
            // The returned index is also remembered for the spacing check on the next insert.
            lastAdIndex = pos;
            return pos;
        }
        return -1;
    }

}
