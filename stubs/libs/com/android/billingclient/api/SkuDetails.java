// Stand-in for Play Billing's SkuDetails: read from the product JSON as Play sends it.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final JSONObject parsed;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        parsed = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return parsed.optString("productId");
    }

    public long getPriceAmountMicros() {
        return parsed.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return parsed.optString("price_currency_code");
    }

    public long getIntroductoryPriceAmountMicros() {
        return parsed.optLong("introductoryPriceAmountMicros");
    }

    public String getSubscriptionPeriod() {
        return parsed.optString("subscriptionPeriod");
    }
}
