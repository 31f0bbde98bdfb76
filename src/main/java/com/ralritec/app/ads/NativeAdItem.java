/*
 * Ad item that holds a Google native ad once one is set, plus a reloading flag; callers set both,
 * and the item reports ready only while a non-null native ad is attached.
 */
package com.ralritec.app.ads;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.ralritec.core.models.Ad;

public class NativeAdItem extends AdItem {

    private UnifiedNativeAd nativeAd;

    private boolean reloading;

    public NativeAdItem(Ad ad, String placement) {
        super(ad, placement);
    }

    @Override
    public boolean isReady() {
        return nativeAd != null;
    }

    public UnifiedNativeAd getNativeAd() {
        return this.nativeAd;
    }

    public String getAdProviderId() {
        return getAd().getProviderId();
    }

    public void setReloading(boolean reloading) {
        this.reloading = reloading;
    }

    public void setNativeAd(UnifiedNativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public boolean isReloading() {
        return reloading;
    }

    /**
     * Identifies this item across list rebuilds: its placement plus its ad's id.
     */
    public String getKey() {
        // For placement "feed" and ad id 12 the key is "feed:12"; two items with the same
        // placement and ad id share a key.
        return getPlacement() + ":" + getId();
    }
}
