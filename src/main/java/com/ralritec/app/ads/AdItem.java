/*
 * Wraps an ad model as a list item, adding the placement it belongs to and a visibility flag; its
 * id is the ad's id, and it reports ready unless a subclass overrides isReady.
 */
package com.ralritec.app.ads;

import com.ralritec.core.models.Ad;
import com.ralritec.core.models.Item;

public class AdItem implements Item {

    private Ad ad;
    private String placement;
    private boolean visible;

    public AdItem(Ad ad, String placement) {
        this.ad = ad;
        this.placement = placement;
    }

    public Ad getAd() {
        return ad;
    }

    public String getPlacement() {
        return placement;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isReady() {
        return true;
    }

    @Override
    public int getId() {
        return ad.getId();
    }
}
