// Stand-in for Play Billing's PurchaseHistoryRecord: read from the record JSON as Play sends it.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryRecord {

    private final JSONObject parsed;
    private final String signature;

    public PurchaseHistoryRecord(String jsonPurchaseInfo, String signature) throws JSONException {
        parsed = new JSONObject(jsonPurchaseInfo);
        this.signature = signature;
    }

    public String getSku() {
        return parsed.optString("productId");
    }

    public long getPurchaseTime() {
        return parsed.optLong("purchaseTime");
    }

    public String getPurchaseToken() {
        return parsed.optString("token", parsed.optString("purchaseToken"));
    }

    public String getDeveloperPayload() {
        return parsed.optString("developerPayload");
    }

    public String getSignature() {
        return signature;
    }
}
