/*
 * Ad item exposing its ad's provider id; readiness stays the base class's constant true.
 */
package com.ralritec.app.ads;

import com.ralritec.core.models.Ad;

public class ProviderAdItem extends AdItem {

    public ProviderAdItem(Ad ad, String placement) {
        super(ad, placement);
    }

    public String getProviderId() {
        return getAd().getProviderId();
    }
}
