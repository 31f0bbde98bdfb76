/*
 * Adds a highlights block to the paged feed and keeps the two in step so the screen shows them
 * together. The inherited feedData and adPosition streams and this class's highlights stream and
 * loadState are each observed forever. Four observers hold values back or pass them on into
 * getFeed, getVisibleHighlights and getAdPosition. Highlights load over HTTP whenever the
 * inherited load, retry or reset paths run, and fall back to the user's cached copy when offline
 * or on failure. Bus events refresh them only after setProfileId has registered an owner.
 */
package com.ralritec.app.ui.feed;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.ralritec.app.App;
import com.ralritec.app.data.remote.RetroApiBuilder;
import com.ralritec.app.data.remote.api.HighlightsApiService;
import com.ralritec.core.models.Profile;
import com.ralritec.core.models.profile.Highlights;

import app.courses.ItemListLiveData;
import app.courses.SingleLiveEvent;
import app.courses.common.events.CertificateChangedEvent;
import app.common.core.events.CodeSavedEvent;
import app.courses.common.events.ProfileRefreshEvent;
import app.courses.common.events.SkillsUpdateEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedHighlightsViewModel extends FeedViewModel {
    /**
     * Attached to every loaded or cached Highlights; setProfile also rewrites it on the current
     * value.
     */
    private Profile profile;
    /**
     * Raw highlights as loaded or taken from the cache; highlightsObserver decides when they
     * become visible.
     */
    private MutableLiveData<Highlights> highlightsData = new MutableLiveData<>();
    // -1: not loaded, 0: loaded, 1: loading, 3: failed
    private MutableLiveData<Integer> loadState = new MutableLiveData<>();
    /**
     * What the UI receives from getVisibleHighlights; it lags highlightsData while the feed is
     * still empty and loading.
     */
    private MutableLiveData<Highlights> visibleHighlightsData = new MutableLiveData<>();
    /**
     * Gated copy of feedData, returned by getFeed in place of the inherited stream.
     */
    private SingleLiveEvent<ItemListLiveData> feedItemsData = new SingleLiveEvent<>();

    /**
     * Receives only the feed state codes and highlight load states that the two state observers
     * let through; getAdPosition returns it.
     */
    private SingleLiveEvent<Integer> scrollTargetData = new SingleLiveEvent<>();

    /**
     * Set when a feed update was held back; highlightsObserver replays the current feedData once
     * highlights arrive.
     */
    private boolean pendingFeedUpdate;
    /**
     * Set when highlights were held back; the next feed update that gets through shows them.
     */
    private boolean pendingHighlightsUpdate;

    /**
     * Feed updates are withheld until highlights exist or their load has failed, so getFeed never
     * emits a feed that has no highlights while they may still arrive.
     */
    private Observer<ItemListLiveData> feedItemsObserver = feedItems -> {
        // Example: a feed page arrives while loadState is 1 and no highlights exist yet, so the
        // flag is set and nothing is emitted. A loadState of 3 lets the feed through without
        // highlights.
        if (highlightsData.getValue() == null && loadState.getValue() != 3) {
            pendingFeedUpdate = true;
            return;
        }

        feedItemsData.setValue(feedItems);

        // Releases highlights that highlightsObserver held back, now that the feed has been shown.
        if (pendingHighlightsUpdate) {
            visibleHighlightsData.setValue(highlightsData.getValue());
            pendingHighlightsUpdate = false;
        }
    };

    private Observer<Highlights> highlightsObserver = new Observer<Highlights>() {
        @Override
        public void onChanged(Highlights highlights) {
            // Holds highlights while the feed state is neither 0 nor 11 and the feed has no rows,
            // so they are not shown above an empty feed that is still loading.
            if (adPosition.getValue() != 0 && adPosition.getValue() != 11 && (feedData.getValue().getItems() == null || feedData.getValue().getItems().size() == 0)) {
                pendingHighlightsUpdate = true;
                return;
            }

            // Replays a feed that was held back while the highlights were missing, so the feed is
            // shown before the highlights.
            if (pendingFeedUpdate) {
                feedItemsData.setValue(feedData.getValue());
                pendingFeedUpdate = false;
            }

            // Also runs for null, which clears the block after resetFeed or after a failed load
            // with no cache.
            visibleHighlightsData.setValue(highlights);
        }
    };

    // Forwards feed state changes unless the highlights are still loading or failed; a feed
    // failure is always forwarded
    private Observer<Integer> positionObserver = position -> {
        int state = loadState.getValue().intValue();
        if ((state != 1 && state != 3) || position == 3) {
            scrollTargetData.setValue(position);
        }
    };

    // Forwards highlights state changes unless the feed is loading, reloading or failed
    private Observer<Integer> loadStateObserver = state -> {
        int position = adPosition.getValue().intValue();
        if (position != 1 && position != 3 && position != 2) {
            scrollTargetData.setValue(state);
        }
    };

    public FeedHighlightsViewModel() {
        // loadState gets -1 before any observer is attached, because positionObserver unboxes it
        // whenever adPosition emits, and observeForever can deliver a value as soon as an observer
        // is registered.
        loadState.setValue(-1);
        // Forever observers are not tied to any lifecycle, so onCleared removes each one.
        feedData.observeForever(feedItemsObserver);
        adPosition.observeForever(positionObserver);
        highlightsData.observeForever(highlightsObserver);
        loadState.observeForever(loadStateObserver);
    }

    /**
     * Background refresh used by bus events: loadState is left alone, so no loading state is
     * shown, and on an error or failure the current highlights stay.
     */
    private void fetchHighlights() {
        HighlightsApiService service = RetroApiBuilder.getClient("https://api.courses.example/v2/highlights/", true).create(HighlightsApiService.class);
        service.getHighlights(getProfileId()).enqueue(new Callback<Highlights>() {
            @Override
            public void onResponse(Call<Highlights> call, Response<Highlights> response) {
                if (!response.isSuccessful()) {
                    return;
                }

                Highlights highlights = response.body();
                // Only the signed-in user's own highlights are cached, matching the check in
                // getCachedHighlights.
                if (getProfileId() == App.getInstance().getUserManager().getUserId()) {
                    App.getInstance().getUserManager().cacheHighlights(highlights);
                }
                highlights.setProfile(profile);

                // State is set before data, so the highlights and feed observers already see the
                // loaded state when the new value arrives.
                loadState.setValue(0);
                highlightsData.setValue(highlights);
            }

            @Override
            public void onFailure(Call<Highlights> call, Throwable t) {

            }
        });
    }

    private void reloadHighlights() {
        // Runs only from -1 (not loaded, e.g. after resetFeed) or 3 (failed), so repeated loadMore
        // calls fetch just once.
        if (loadState.getValue() == 1 || loadState.getValue() == 0) {
            return;
        }

        if (!webService.isNetworkAvailable()) {
            Highlights cachedHighlights = getCachedHighlights();
            // Offline, a cached copy counts as loaded and no cache counts as failed; the null
            // value still reaches highlightsObserver.
            loadState.setValue(cachedHighlights == null ? 3 : 0);
            highlightsData.setValue(cachedHighlights);
            return;
        }

        loadState.setValue(1);

        HighlightsApiService service = RetroApiBuilder.getClient("https://api.courses.example/v2/highlights/", true).create(HighlightsApiService.class);
        service.getHighlights(getProfileId()).enqueue(new Callback<Highlights>() {
            @Override
            public void onResponse(Call<Highlights> call, Response<Highlights> response) {
                if (!response.isSuccessful()) {
                    // A failed response falls back to the cache, which is null for any profile
                    // other than the signed-in user's.
                    loadState.setValue(3);
                    highlightsData.setValue(getCachedHighlights());
                    return;
                }

                Highlights highlights = response.body();
                if (getProfileId() == App.getInstance().getUserManager().getUserId()) {
                    App.getInstance().getUserManager().cacheHighlights(highlights);
                }
                highlights.setProfile(profile);

                loadState.setValue(0);
                highlightsData.setValue(highlights);
            }

            @Override
            public void onFailure(Call<Highlights> call, Throwable t) {
                loadState.setValue(3);
                highlightsData.setValue(getCachedHighlights());
            }
        });
    }

    public Highlights getCachedHighlights() {
        // The cache only holds the signed-in user's highlights, so any other profile gets null.
        if (getProfileId() != App.getInstance().getUserManager().getUserId()) {
            return null;
        }

        Highlights highlights = App.getInstance().getUserManager().getCachedHighlights();
        if (highlights != null) {
            // Gives the cached object the current profile, just as a fresh load does.
            highlights.setProfile(profile);
        }
        return highlights;
    }

    public LiveData<Highlights> getVisibleHighlights() {
        return visibleHighlightsData;
    }
    @Override
    public SingleLiveEvent<Integer> getAdPosition() {
        return scrollTargetData;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
        // Re-emits the existing highlights with the new profile so observers redraw; later loads
        // attach this profile too.
        Highlights highlights = highlightsData.getValue();
        if (highlights != null) {
            highlights.setProfile(profile);
            highlightsData.setValue(highlights);
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Drops the forever observers and the bus subscription made in setProfileId.
        feedData.removeObserver(feedItemsObserver);
        adPosition.removeObserver(positionObserver);
        highlightsData.removeObserver(highlightsObserver);
        loadState.removeObserver(loadStateObserver);
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void resetFeed() {
        super.resetFeed();
        // Clearing and going back to -1 hides the old block and lets the next reloadHighlights
        // fetch again.
        highlightsData.setValue(null);
        visibleHighlightsData.setValue(null);
        loadState.setValue(-1);
    }

    @Override
    public void loadMore() {
        super.loadMore();
        // loadMore, retryLoad and requestAds each also call reloadHighlights, which does nothing
        // while highlights are loaded or loading.
        reloadHighlights();
    }

    @Override
    public LiveData<ItemListLiveData> getFeed() {
        return feedItemsData;
    }

    @Override
    public boolean retryLoad() {
        // Highlights reload only when the base class actually started a reload; offline it returns
        // false.
        if (super.retryLoad()) {
            reloadHighlights();
            return true;
        }
        return false;
    }

    @Override
    public void requestAds() {
        super.requestAds();
        reloadHighlights();
    }

    @Subscribe
    public void onBackgroundUpdate(CertificateChangedEvent event) {
        // Certificate, profile-refresh and saved-code events each refetch highlights in the
        // background.
        fetchHighlights();
    }

    @Subscribe
    public void onCompetenessReload(ProfileRefreshEvent event) {
        fetchHighlights();
    }

    @Subscribe
    public void onProjectsUpdate(CodeSavedEvent event) {
        fetchHighlights();
    }

    @Subscribe
    public void onSkillsUpdateEvent(SkillsUpdateEvent event) {
        // Patches the skills in place without a request and re-emits so the block redraws.
        Highlights highlights = highlightsData.getValue();
        if (highlights != null) {
            highlights.setSkills(event.getSkills());
            highlightsData.setValue(highlights);
        }
    }

    @Override
    public void setProfileId(Integer id, boolean isOwner) {
        super.setProfileId(id, isOwner);
        // Only the owner's view listens to bus events; the check avoids a second registration when
        // this is called again.
        if (isOwner && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }
}
