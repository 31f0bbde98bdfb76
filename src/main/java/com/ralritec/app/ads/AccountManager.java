package com.ralritec.app.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Response;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ralritec.app.App;
import com.ralritec.core.models.Ad;
import com.ralritec.core.web.GetAdsResult;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceResult;
import com.ralritec.core.web.WebService;

import app.courses.CurrentUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves the ads of each placement (a feed, a lesson, a challenge...) for a user without Pro.
 * List placements show the ads the server has for them (GetAds): the app's own ads as they come,
 * native ads loaded here from the ad unit the server names. Interstitial placements show ads only
 * when an ad unit is configured for them, as the string resource "ad_unit_" + placement, and get a
 * provider item that the screen loads itself. Ads are off for the whole process when the ads SDK
 * was not started.
 */
public class AccountManager {

    /**
     * Receives an ad for a placement. Returning true keeps the item; false hands it back, so it can
     * be given to the next request.
     */
    public interface AdListener {
        boolean onAdReady(AdItem ad);
    }

    private static final String NATIVE_PLACEMENT_SUFFIX = "_native";

    private final Context context;
    private final WebService webService;
    private final CurrentUser userManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Map<String, Placement> placements = new HashMap<>();
    /**
     * Interstitials the screens loaded, kept until they are shown or ads are turned off.
     */
    private final List<InterstitialAd> interstitials = new ArrayList<>();

    private static class Placement {
        boolean active;
        boolean loading;
        boolean fetching;
        final List<AdItem> ready = new ArrayList<>();
        final List<NativeAdItem> loaded = new ArrayList<>();
        final List<AccountManager.AdListener> observers = new ArrayList<>();
    }

    public AccountManager(Context context, WebService webService, CurrentUser userManager) {
        this.context = context;
        this.webService = webService;
        this.userManager = userManager;
    }

    private Placement placement(String key) {
        Placement placement = placements.get(key);
        if (placement == null) {
            placement = new Placement();
            placements.put(key, placement);
        }
        return placement;
    }

    private String adUnitFor(String placement) {
        return App.getInstance().getStringByName("ad_unit_" + placement, null);
    }

    /* availability */

    public boolean isAdsEnabled(String placement) {
        return App.adsEnabled && !userManager.isProActive() && placement != null;
    }

    public boolean shouldShowAds(String placement) {
        return isAdsEnabled(placement);
    }

    public boolean canShowAd(String placement) {
        return isAdsEnabled(placement);
    }

    public boolean hasAd(String placement) {
        return hasAdUnit(placement);
    }

    public boolean hasAdUnit(String placement) {
        return isAdsEnabled(placement) && adUnitFor(placement) != null;
    }

    /**
     * Marks a list placement as showing ads. An active placement keeps native ads loaded ahead.
     */
    public void setAdActive(String placement, boolean active) {
        placement(placement).active = active;
    }

    /**
     * Marks a request as under way, so a second screen does not ask for the same placement.
     */
    public void setLoading(String placement, boolean loading) {
        placement(placement).loading = loading;
    }

    /* single ads */

    /**
     * Hands one ad of the placement to the listener, on the main thread. An ad item the listener
     * refuses goes back to the placement.
     */
    public void requestAd(String placement, AccountManager.AdListener listener) {
        if (!hasAdUnit(placement)) {
            setLoading(placement, false);
            return;
        }
        AdItem item = takeReady(placement);
        if (item == null) {
            Ad ad = new Ad();
            ad.setType(Ad.INTERSTITIAL_NATIVE_ADS);
            ad.setProviderId(adUnitFor(placement));
            item = new ProviderAdItem(ad, placement);
        }
        AdItem delivered = item;
        mainHandler.post(() -> {
            setLoading(placement, false);
            if (!listener.onAdReady(delivered)) {
                placement(placement).ready.add(delivered);
            }
        });
    }

    public void fetchAd(String placement, AccountManager.AdListener listener) {
        requestAd(placement, listener);
    }

    /**
     * Keeps a loaded interstitial, so its impression is reported when it opens.
     */
    public void registerInterstitial(InterstitialAd interstitialAd) {
        interstitials.add(interstitialAd);
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdOpened() {
                sendAdImpression("interstitial", 0, null);
            }

            @Override
            public void onAdClosed() {
                interstitials.remove(interstitialAd);
            }
        });
    }

    /* list ads */

    /**
     * The listener hears of every native ad that finishes loading for the placement, until it
     * returns true.
     */
    public void observeAds(String placement, AccountManager.AdListener listener) {
        placement(placement).observers.add(listener);
    }

    /**
     * Asks the server for ads until the placement holds count of them, one request at a time.
     */
    public void preloadAds(String placement, int count) {
        if (!isAdsEnabled(placement)) {
            return;
        }
        Placement state = placement(placement);
        int missing = count - state.ready.size();
        if (missing <= 0 || state.fetching) {
            return;
        }
        state.fetching = true;
        webService.request(GetAdsResult.class, "GetAds", ParamMap.create()
                .add("placement", placement).add("count", missing), result -> {
            state.fetching = false;
            if (!result.isSuccessful() || !isAdsEnabled(placement)) {
                return;
            }
            for (Ad ad : result.getAds()) {
                if (ad.getType() == Ad.DEFAULT_ADS) {
                    onAdLoaded(placement, new PlainAdItem(ad, placement));
                } else {
                    loadNativeAd(placement, ad);
                }
            }
        });
    }

    private void loadNativeAd(String placement, Ad ad) {
        NativeAdItem item = new NativeAdItem(ad, placement + NATIVE_PLACEMENT_SUFFIX);
        AdLoader loader = new AdLoader.Builder(context, ad.getProviderId())
                .forUnifiedNativeAd(nativeAd -> {
                    item.setNativeAd(nativeAd);
                    placement(placement).loaded.add(item);
                    onAdLoaded(placement, item);
                })
                .withAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdImpression() {
                        sendAdImpression(placement, ad.getAdSetId(), null);
                    }
                })
                .build();
        loader.loadAd(new AdRequest.Builder().build());
    }

    private void onAdLoaded(String placement, AdItem item) {
        Placement state = placement(placement);
        // Observers that keep the ad stop observing; otherwise it waits for nextAd.
        Iterator<AccountManager.AdListener> observers = state.observers.iterator();
        while (observers.hasNext()) {
            if (observers.next().onAdReady(item)) {
                observers.remove();
                return;
            }
        }
        state.ready.add(item);
        if (state.active) {
            preloadAds(placement, 1);
        }
    }

    /**
     * The next ad ready for the placement, or null when none has loaded yet.
     */
    public AdItem nextAd(String placement) {
        if (!isAdsEnabled(placement)) {
            return null;
        }
        AdItem item = takeReady(placement);
        if (placement(placement).active) {
            preloadAds(placement, 1);
        }
        return item;
    }

    private AdItem takeReady(String placement) {
        List<AdItem> ready = placement(placement).ready;
        return ready.isEmpty() ? null : ready.remove(0);
    }

    /**
     * A native ad item loaded earlier, found again after its list item was rebuilt.
     */
    public NativeAdItem findNativeAdItem(String key) {
        for (Placement placement : placements.values()) {
            for (NativeAdItem item : placement.loaded) {
                if (key != null && key.equals(item.getKey())) {
                    return item;
                }
            }
        }
        return null;
    }

    /* reporting */

    public void sendAdImpression(String source, int adSetId, Response.Listener<ServiceResult> listener) {
        webService.request(ServiceResult.class, "AddAdImpression",
                ParamMap.create().add("source", source).add("adSetId", adSetId), listener);
    }

    /**
     * Called when the user's session or subscription changed. A user who has Pro now keeps no
     * ads, and nothing keeps waiting for one.
     */
    public void refresh() {
        if (userManager.isProActive()) {
            for (Placement placement : placements.values()) {
                placement.ready.clear();
                placement.loaded.clear();
                placement.observers.clear();
                placement.loading = false;
            }
            interstitials.clear();
        }
    }
}
