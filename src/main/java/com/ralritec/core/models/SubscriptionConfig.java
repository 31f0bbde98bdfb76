package com.ralritec.core.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The paywall configuration: texts, images and colours, the offers, and an optional product
 * bought by tapping the image.
 */
public class SubscriptionConfig {
    private String title;
    private String description;
    private String footer;
    private String imageUrl;
    private String imageProductId;
    private String backgroundUrl;
    private String backgroundColor;
    private List<SubscriptionOffer> offers = new ArrayList<>();

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getBackgroundUrl() {
        return backgroundUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getFooter() {
        return footer;
    }

    public String getImageProductId() {
        return imageProductId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public List<SubscriptionOffer> getOffers() {
        return offers;
    }

    /**
     * Every product the paywall can sell: each offer's product, then the image product when it is
     * set and not already listed.
     */
    public List<String> getProductIds() {
        List<String> ids = new ArrayList<>();
        if (offers != null) {
            for (SubscriptionOffer offer : offers) {
                if (offer.getProductId() != null && !ids.contains(offer.getProductId())) {
                    ids.add(offer.getProductId());
                }
            }
        }
        if (imageProductId != null && !ids.contains(imageProductId)) {
            ids.add(imageProductId);
        }
        return ids;
    }

    public String getTitle() {
        return title;
    }
}
