/*
 * Ad item adding nothing to the base, so it always reports ready.
 */
package com.ralritec.app.ads;

import com.ralritec.core.models.Ad;

public class PlainAdItem extends AdItem {

    public PlainAdItem(Ad ad, String placement) {
        super(ad, placement);
    }
}
