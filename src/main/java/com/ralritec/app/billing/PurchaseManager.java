/*
 * Runs subscription purchases through the Play Billing client. It fetches a subscription
 * configuration from the web service, or else a stored or bundled JSON copy. It then loads product
 * details for the configured ids, writes price labels into the offers and answers all queued
 * refresh callbacks. When a purchase arrives for the product just bought, an apply screen opens
 * with its token. Purchase history is uploaded when its token checksum changes, driven by a stored
 * flag. Most billing calls go through whenBillingReady, which connects lazily and reuses the
 * connection.
 */
package com.ralritec.app.billing;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralritec.app.App;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.premium.ApplySubscriptionFragment;
import com.ralritec.core.models.SubscriptionConfig;
import com.ralritec.core.models.SubscriptionOffer;
import com.ralritec.core.room.AppExecutors;
import com.ralritec.core.web.AppFieldNamingPolicy;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceResult;
import com.ralritec.core.web.SubscriptionConfigResult;
import com.ralritec.core.web.WebService;
import com.ralritec.core.web.XAuth;

import app.courses.StorageHelper;
import app.bundle.BundleBuilder;
import app.bundle.RandomUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PurchaseManager implements PurchasesUpdatedListener {
    private Context context;
    private BillingClient billingClient;
    private List<SkuDetails> productDetails = new ArrayList<>();
    /**
     * Sorted, dash-joined ids from the last successful product details query, compared to skip a
     * repeat query.
     */
    private String lastProductIds = null;
    private boolean billingConnected;
    private int billingResponseCode;
    private WebService webService;
    /**
     * True while a configuration request is in flight; later callers only queue their callbacks in
     * pendingCallbacks.
     */
    private boolean fetching;
    /**
     * Product the user launched a purchase for; handlePurchases acts only while it is set and
     * clears it once matched.
     */
    private String pendingSku;
    private Fragment fragment;
    private int requestCode;
    /**
     * Set only when a default (identifier-less) fetch priced every offer; with lastFetchTime it
     * lets fetchConfig answer from cache for five minutes.
     */
    private boolean offersPriced;
    private List<Purchase> purchases = new ArrayList<>();
    private AppExecutors executor;
    private StorageHelper storage;
    private boolean restoreChecked;
    private Gson gson;
    private List<RefreshCallback> pendingCallbacks = new ArrayList<>();
    private long lastFetchTime = 0;
    private SubscriptionConfig config;
    private boolean forceRefresh;
    /**
     * Set while the owned subscriptions query runs and cleared only on failure, so after a
     * successful query later setups skip both the query and the history check.
     */
    private boolean querying;

    /**
     * The client is built with this as its listener, so purchase results arrive in
     * onPurchasesUpdated.
     */
    public PurchaseManager(Context context, WebService web, StorageHelper storage, AppExecutors executor) {
        BillingClient.Builder billingBuilder = BillingClient.newBuilder(context);
        billingBuilder.enablePendingPurchases();
        billingBuilder.setListener(this);
        billingClient = billingBuilder.build();
        webService = web;
        this.storage = storage;
        GsonBuilder gson = new GsonBuilder();
        gson.setFieldNamingStrategy(new AppFieldNamingPolicy());
        this.gson = gson.create();
        this.context = context;
        this.executor = executor;
    }

    /**
     * Prefers the copy written by saveConfig over the bundled asset, and returns null when neither
     * can be read.
     */
    private SubscriptionConfig __LoadSavedConfig(Context context) {
        String saved = storage.readText("purchase_config.json");
        if (saved != null)
            return gson.fromJson(saved, SubscriptionConfig.class);
        InputStream in = null;
        try {
            in = context.getAssets().open("purchase_config.json");
            return gson.fromJson(new InputStreamReader(in), SubscriptionConfig.class);
        }
        catch (IOException e) { }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException ignore) {}
            }
        }
        return null;
    }

    /**
     * Owned subscriptions are read synchronously from the client's cache and passed to
     * handlePurchases.
     */
    private void querySubscriptions() {
        querying = true;
        whenBillingReady(response -> {
            if (response == BillingClient.BillingResponseCode.OK) {
                Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    handlePurchases(result.getPurchasesList());
                else
                    querying = false;
            }
            else
                querying = false;
        });
    }

    /**
     * Skips the query when the id set is unchanged since the last success, e.g. ids [b, a] and [a,
     * b] both join to "a-b".
     */
    private void queryProductDetails(BillingCallback callback) {
        String productIds = joinSortedIds(config.getProductIds());
        if (lastProductIds != null && lastProductIds.equals(productIds)) {
            callback.onBillingResponse(BillingClient.BillingResponseCode.OK);
            return;
        }
        whenBillingReady(response -> {
            if (response == BillingClient.BillingResponseCode.OK) {
                SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder();
                paramsBuilder.setSkusList(getSubscriptionConfig().getProductIds());
                paramsBuilder.setType(BillingClient.SkuType.SUBS);
                SkuDetailsParams params = paramsBuilder.build();
                billingClient.querySkuDetailsAsync(params, (result, details) -> {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // On failure the earlier details and lastProductIds stay, so the next call
                        // queries again.
                        productDetails = details == null ? new ArrayList<>() : details;
                        lastProductIds = productIds;
                    }
                    if (callback != null) callback.onBillingResponse(result.getResponseCode());
                });
            }
            else {
                if (callback != null) callback.onBillingResponse(response);
            }
        });
    }

    /**
     * The list is stored even when no purchase is pending, so getPurchases reflects the latest
     * update.
     */
    private void handlePurchases(List<Purchase> purchases) {
        this.purchases = purchases;
        if (purchases == null || pendingSku == null) return;
        // Newest purchases first
        Collections.sort(purchases, (a, b) -> b.getPurchaseTime() < a.getPurchaseTime() ? -1 : b.getPurchaseTime() == a.getPurchaseTime() ? 0 : 1);
        // After the sort, the newest purchase of the pending product wins, and the apply screen
        // receives its token.
        for (Purchase purchase : purchases) {
            if (purchase.getSku().equals(pendingSku)) {
                BaseActivity activity = App.getInstance().getCurrentActivity();
                BundleBuilder bundle = new BundleBuilder();
                bundle.putString("sku", purchase.getSku());
                bundle.putString("token", purchase.getPurchaseToken());
                // Uses the fragment and request code saved by launchPurchaseFlow; clearing
                // pendingSku makes the screen open only once per purchase flow.
                activity.openActivityForResult(ApplySubscriptionFragment.class, bundle.build(), fragment, fragment == null ? null : requestCode);
                pendingSku = null;
                break;
            }
        }
    }

    /**
     * When already connected, the callback runs at once; otherwise it runs when setup finishes,
     * with that setup's response code.
     */
    private void whenBillingReady(BillingCallback callback) {
        if (billingConnected) {
            if (callback != null) callback.onBillingResponse(billingResponseCode);
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                int response = result.getResponseCode();
                if (response == BillingClient.BillingResponseCode.OK) {
                    // Set before the nested calls, so their own whenBillingReady calls run at once
                    // instead of starting another connection.
                    billingConnected = true;
                    if (!querying) {
                        querySubscriptions();
                        checkPurchaseHistory();
                    }
                }
                billingResponseCode = response;
                if (callback != null) callback.onBillingResponse(response);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the flag; the next whenBillingReady call reconnects.
                billingConnected = false;
            }
        });
    }

    /**
     * Writing runs on the disk executor, off the web response callback; __LoadSavedConfig reads
     * this file first.
     */
    private void saveConfig(SubscriptionConfig config) {
        executor.getDiskExecutor().execute(() -> {
            String json = gson.toJson(config);
            storage.writeText("purchase_config.json", json);
        });
    }

    /**
     * Tokens are joined in list order and hashed with XAuth.sha1, so any added or changed record
     * gives a new checksum.
     */
    private String computePurchaseChecksum(List<PurchaseHistoryRecord> records) {
        StringBuilder result = new StringBuilder();
        for (PurchaseHistoryRecord record : records) {
            result.append(record.getPurchaseToken());
        }
        return XAuth.sha1(result.toString().getBytes(), "token".getBytes());
    }

    private void clearHistoryCheckQueued() {
        storage.setBoolean("purchase_history_check_queued", false);
    }

    /**
     * The flag is read with true as the default, so the first check after install runs. The upload
     * clears it only on success, and so does a matching checksum, an empty history or
     * FEATURE_NOT_SUPPORTED. Any other failure leaves it set for a later setup.
     */
    private void checkPurchaseHistory() {
        if (!storage.getBoolean2("purchase_history_check_queued", true))
            return;
        whenBillingReady(response -> {
            if (response == BillingClient.BillingResponseCode.OK) {
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, (result, records) -> {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && records != null && records.size() > 0) {
                        String checksum = computePurchaseChecksum(records);
                        if (!RandomUtils.objectsEqual(checksum, storage.getString2("purchase_history_checksum", null))) {
                            webService.request(ServiceResult.class, "LogPurchaseHistoryRecords", ParamMap.create()
                                    .add("records", toRecordLogs(records)), result2 -> {
                                if (result2.isSuccessful()) {
                                    storage.setString("purchase_history_checksum", checksum);
                                    clearHistoryCheckQueued();
                                }
                            });
                            // Returning here keeps the flag set until the upload succeeds.
                            return;
                        }
                    }
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK || result.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED)
                        clearHistoryCheckQueued();
                });
            }
        });
    }

    /**
     * Flat copy of a history record's fields, sent to the web service as the records list.
     */
    private static class PurchaseHistoryRecordLog {
        private String developerPayload;
        private long purchaseTime;
        private String purchaseToken;
        private String signature;
        private String sku;

        PurchaseHistoryRecordLog(PurchaseHistoryRecord record) {
            sku = record.getSku();
            purchaseTime = record.getPurchaseTime();
            purchaseToken = record.getPurchaseToken();
            developerPayload = record.getDeveloperPayload();
            signature = record.getSignature();
        }

        public String getDeveloperPayload() {
            return developerPayload;
        }

        public long getPurchaseTime() {
            return purchaseTime;
        }

        public String getPurchaseToken() {
            return purchaseToken;
        }

        public String getSignature() {
            return signature;
        }

        public String getSku() {
            return sku;
        }
    }

    private List<PurchaseHistoryRecordLog> toRecordLogs(List<PurchaseHistoryRecord> records) {
        List<PurchaseHistoryRecordLog> logs = new ArrayList<>();
        for (PurchaseHistoryRecord record : records)
            logs.add(new PurchaseHistoryRecordLog(record));
        return logs;
    }

    /**
     * Returns null for an unknown id or before any product details have loaded.
     */
    private SkuDetails findProductDetails(String sku) {
        for (SkuDetails p : productDetails) {
            if (p.getSku().equals(sku))
                return p;
        }
        return null;
    }

    private String joinSortedIds(List<String> ids) {
        // Sorts a copy, so the configuration's own id order is left as it is.
        List<String> sortedIds = new ArrayList<>(ids);
        Collections.sort(sortedIds);
        return TextUtils.join("-", sortedIds);
    }

    /**
     * Prices each offer, both full and per month, from its product details. Result 0 means the
     * details query succeeded, even if some offers had no details. Pricing counts as complete only
     * when every offer found its details.
     */
    private void applyOffers() {
        queryProductDetails(response -> {
            boolean updated = true;
            int result = 0;
            if (response == BillingClient.BillingResponseCode.OK) {
                for (SubscriptionOffer o : config.getOffers()) {
                    SkuDetails p = findProductDetails(o.getProductId());
                    if (p != null) {
                        o.setPrice(PriceFormatter.formatPriceLabel(p, false));
                        o.setPriceMonthly(PriceFormatter.formatPriceLabel(p, true));
                    }
                    else
                        updated = false;
                }
                if (updated)
                    offersPriced = forceRefresh;
            }
            // Billing not available on this device reports -2, other failures -1
            else if (!(response == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED || response == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE))
                result = -1;
            else
                result = -2;
            // Cleared before the callbacks run, so a callback can start a new fetch.
            fetching = false;
            for (RefreshCallback cb : pendingCallbacks)
                cb.onRefreshed(result);
            pendingCallbacks.clear();
        });
    }

    /**
     * Product details must already be loaded by a configuration fetch; without them pendingSku is
     * still set but no flow starts.
     */
    public void launchPurchaseFlow(Activity activity, String sku, Fragment fragment, int requestCode) {
        this.fragment = fragment;
        this.requestCode = requestCode;
        whenBillingReady(response -> {
            if (response == BillingClient.BillingResponseCode.OK) {
                pendingSku = sku;
                if (findProductDetails(sku) != null) {
                    billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(findProductDetails(sku)).build());
                }
            }
        });
    }

    public void markRestoreChecked() {
        restoreChecked = true;
    }

    /**
     * Read by checkPurchaseHistory on the next successful billing setup.
     */
    public void queueHistoryCheck() {
        storage.setBoolean("purchase_history_check_queued", true);
    }

    public SubscriptionConfig getSubscriptionConfig() {
        return config;
    }

    public List<Purchase> getPurchases() {
        return purchases;
    }

    /**
     * False while no configuration is loaded, since isSubscriptionProduct matches against the
     * configuration's ids.
     */
    public boolean hasPurchasedSubscription() {
        for (Purchase purchase : purchases) {
            if (isSubscriptionProduct(purchase.getSku()))
                return true;
        }
        return false;
    }

    public void fetchConfig(RefreshCallback callback) {
        fetchConfigFor(null, callback);
    }

    /**
     * A null identifier asks for the default configuration, which is throttled. E.g. after a fully
     * priced fetch at time t, a call at t + 4 minutes gets 0 at once and one at t + 6 minutes
     * fetches again. Callbacks queue until applyOffers answers them all.
     */
    public void fetchConfigFor(String identifier, RefreshCallback callback) {
        forceRefresh = identifier == null;
        if (forceRefresh) {
            if (offersPriced && System.currentTimeMillis() - lastFetchTime < 300000 /* 5 minutes */) {
                if (callback != null)
                    callback.onRefreshed(0);
                return;
            }
            lastFetchTime = System.currentTimeMillis();
        }
        if (callback != null)
            pendingCallbacks.add(callback);
        if (fetching)
            return;
        fetching = true;
        // Starts the billing connection during the web request, so product details can be queried
        // sooner.
        whenBillingReady(null);
        ParamMap params = forceRefresh ? null : ParamMap.create()
                .add("identifier", identifier);
        webService.request(SubscriptionConfigResult.class, "GetSubscriptionConfiguration", params, result -> {
            if (result.isSuccessful()) {
                config = result.getConfiguration();
                // Only the default configuration is stored locally
                if (forceRefresh)
                    saveConfig(config);
                applyOffers();
            }
            else
                loadConfigFallback();
        });
    }

    public void loadConfigFallback() {
        loadConfigAsync(config -> {
            this.config = config;
            applyOffers();
        });
    }

    /**
     * Needs markRestoreChecked to have been called as well as a subscription purchase.
     */
    public boolean hasActiveSubscription() {
        return hasPurchasedSubscription() && restoreChecked;
    }

    public boolean isSubscriptionProduct(String sku) {
        if (config != null) {
            for (String pId : config.getProductIds()) {
                if (pId.equals(sku))
                    return true;
            }
        }
        return false;
    }

    /**
     * Works on a snapshot of the purchases and redeems one at a time, starting each request from
     * the previous response. Other products are skipped and not counted. E.g. three purchases, two
     * of them subscriptions, one redeemed, gives onRedeemed(1, 2).
     */
    public void redeemAllPurchases(RedeemCallback callback) {
        List<Purchase> purchases = new ArrayList<>(getPurchases());
        new Runnable() {
            private int redeemed = 0;
            private int attempted = 0;

            @Override
            public void run() {
                if (purchases.size() == 0) {
                    callback.onRedeemed(redeemed, attempted);
                    return;
                }
                Purchase purchase = purchases.remove(0);
                if (isSubscriptionProduct(purchase.getSku())) {
                    attempted++;
                    redeemSubscription(purchase.getSku(), purchase.getPurchaseToken(), result -> {
                        if (result.isSuccessful())
                            redeemed++;
                        run();
                    });
                }
                else
                    run();
            }
        }.run();
    }

    /**
     * Goes through the App instance's web service rather than the injected one.
     */
    public void redeemSubscription(String sku, String token, Response.Listener<ServiceResult> callback) {
        App.getInstance().getWebService().request(ServiceResult.class, "RedeemSubscription", ParamMap.create()
                .add("identifier", sku)
                .add("purchaseToken", token), callback);
    }

    /**
     * Reads on the disk executor and delivers the result, possibly null, on the network executor.
     */
    private void loadConfigAsync(ConfigCallback callback) {
        executor.getDiskExecutor().execute(() -> {
            SubscriptionConfig config = __LoadSavedConfig(context);
            executor.getNetworkExecutor().execute(() -> callback.onConfigLoaded(config));
        });
    }

    public void refreshSubscriptionConfig(RefreshCallback callback) {
        // Clearing both flags skips the five-minute cache and starts a new request even while one
        // is in flight. Callbacks queued earlier stay queued and are answered by whichever request
        // finishes first.
        offersPriced = false;
        fetching = false;
        fetchConfig(callback);
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
            handlePurchases(purchases);
        else {
            // A failed flow for a pending product queues a history upload for the next billing
            // setup.
            if (pendingSku != null)
                queueHistoryCheck();
        }
    }

    private interface BillingCallback {
        void onBillingResponse(int responseCode);
    }

    /**
     * Result is 0 on success, -2 when billing is unavailable or unsupported, and -1 on other
     * failures.
     */
    public interface RefreshCallback {
        void onRefreshed(int result);
    }

    private interface ConfigCallback {
        void onConfigLoaded(SubscriptionConfig config);
    }

    public interface RedeemCallback {
        void onRedeemed(int redeemed, int attempted);
    }
}
