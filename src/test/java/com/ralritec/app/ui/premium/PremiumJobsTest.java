/*
 * Exercises the premium flow. Tests feed SkuDetails and Purchase lists into the static test hooks
 * of BillingClient, walk from Settings to the paywall, and check the fragments shown, the pro flag
 * of UserManager and the events StubServer recorded. The hooks are static and would carry over to
 * the next test, so the @After method resets both to null. Other tests check that a free account
 * meets the pro placeholder behind a deep link and that a followed feed shows an ad row that
 * reports an impression.
 */
package com.ralritec.app.ui.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.gson.JsonObject;
import com.ralritec.AppRun;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.deeplink.DeepLinkRouter;
import com.ralritec.app.ui.feed.FeedFragment;
import com.ralritec.app.ui.follow.ProfileVisitorsFragment;
import com.ralritec.app.ui.settings.SettingsFragment;
import com.ralritec.app.views.AdView;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceResult;
import com.ralritec.stubserver.StubServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The premium jobs: the paywall, buying through the billing stand-in, pro-gated screens and ads. */
@RunWith(RobolectricTestRunner.class)
public class PremiumJobsTest {

    @After
    public void storeBackToUnpaid() {
        BillingClient.setTestProducts(null);
        BillingClient.setTestPurchases(null);
    }

    @Test
    public void choosingSubscriptionListsServerOffersWithFormattedPrices() throws JSONException {
        BillingClient.setTestProducts(products());
        AppRun.signUp("Pia");
        Activity paywall = paywallFromSettings(AppRun.launch());

        String texts = AppRun.texts(paywall);
        assertTrue(texts, texts.contains("Go Pro"));
        // The yearly row shows its price per month. 59,990,000 micros divided by 12 is 4,999,166
        // micros, which is shown as 4.99, so the amount is cut off rather than rounded up to 5.00.
        assertTrue(texts, texts.contains("Monthly $ 4.99"));
        assertTrue(texts, texts.contains("Yearly $ 4.99 / month"));
        assertTrue(texts, texts.contains("$ 59.99 billed once a year"));
        assertTrue(texts, texts.contains("-50%"));
    }

    @Test
    public void buyingUnpaidStaysFreeAndBuyingPaidAppliesTheSubscription() throws JSONException {
        BillingClient.setTestProducts(products());
        AppRun.signUp("Ola");
        Activity home = AppRun.launch();
        Activity paywall = paywallFromSettings(home);

        // No test purchases are set yet, so buying the monthly offer has to leave everything
        // unchanged. No screen starts, the paywall stays, the account is not pro, and Settings
        // still offers Get Pro and hides subscriptions.
        offer(paywall, "Monthly $ 4.99").performClick();
        AppRun.settle();
        assertNull(shadowOf(paywall).getNextStartedActivity());
        assertTrue(AppRun.shown(paywall) instanceof ChooseSubscriptionFragment);
        assertFalse(App.getInstance().getUserManager().isProActive());
        Activity settings = AppRun.open(home, SettingsFragment.class, null);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.get_pro_button).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.subscriptions_button).getVisibility());

        // A purchase of the yearly product with a fresh token and the current time. Each run
        // therefore hands the app a purchase token it has not seen before.
        BillingClient.setTestPurchases(Collections.singletonList(new Purchase(
                "{\"productId\":\"pro_yearly\",\"purchaseToken\":\"token-" + System.nanoTime() + "\",\"purchaseTime\":"
                        + System.currentTimeMillis() + "}", "signature")));
        offer(paywall, "Yearly $ 4.99 / month").performClick();
        Activity apply = AppRun.follow(paywall);
        // Settles up to 10 times until UserManager reports pro.
        for (int i = 0; i < 10 && !App.getInstance().getUserManager().isProActive(); i++) {
            AppRun.settle();
        }
        assertTrue(String.valueOf(AppRun.shown(apply)), AppRun.shown(apply) instanceof ApplySubscriptionFragment);
        assertTrue(App.getInstance().getUserManager().isProActive());
        assertEquals(View.VISIBLE, apply.findViewById(R.id.continue_button).getVisibility());
        // Once the account is pro, the visitors destination resolves to ProfileVisitorsFragment
        // itself. The next test shows that a free account gets the placeholder instead.
        assertEquals(ProfileVisitorsFragment.class, ProfileVisitorsFragment.DESTINATION.resolveFragment().getFragmentClass());
    }

    @Test
    public void proGatedScreenShowsProPlaceholderToFreeAccount() {
        AppRun.signUp("Gus");
        Activity home = AppRun.launch();
        // Opening the visitors deep link as a free account is expected to show
        // ProPlaceholderFragment with its pitch. Its continue button leads on to the paywall.
        new DeepLinkRouter((BaseActivity) home).open("https://www.learnapp.example/visits");
        Activity gated = AppRun.follow(home);
        assertTrue(String.valueOf(AppRun.shown(gated)), AppRun.shown(gated) instanceof ProPlaceholderFragment);
        String texts = AppRun.texts(gated);
        assertTrue(texts, texts.contains("See who visited your profile."));

        gated.findViewById(R.id.continue_button).performClick();
        Activity paywall = AppRun.follow(gated);
        assertTrue(String.valueOf(AppRun.shown(paywall)), AppRun.shown(paywall) instanceof ChooseSubscriptionFragment);
    }

    @Test
    public void freeAccountSeesAdsInTheFeed() {
        AppRun.signUp("Ada");
        // Following an account before launch gives the feed posts between which ad rows can
        // appear.
        follow("noor@feed.example");
        Activity home = AppRun.launch();
        assertTrue(String.valueOf(AppRun.shown(home)), AppRun.shown(home) instanceof FeedFragment);
        View decor = home.getWindow().getDecorView();
        DisplayMetrics window = home.getResources().getDisplayMetrics();
        // Measures and lays out the whole window at the display size. Without this the list has no
        // height and no row can report a visible rectangle.
        decor.measure(View.MeasureSpec.makeMeasureSpec(window.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(window.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, window.widthPixels, window.heightPixels);
        AppRun.settle();

        // Scrolls the feed as a user does until an ad row is on screen. The feed's own list: while it loads, its
        // loading view shows a placeholder list first.
        RecyclerView list = AppRun.shown(home).getView().findViewById(R.id.recycler_view);
        AdView ad = null;
        // Scrolls up to 60 times until an ad row has a visible rectangle on screen. Each step is a
        // third of the list height and at least 1 pixel, so a 1500 pixel list moves 500 pixels at
        // a time.
        for (int page = 0; page < 60 && ad == null; page++) {
            for (int i = 0; i < list.getChildCount() && ad == null; i++) {
                AdView row = list.getChildAt(i).findViewById(R.id.ads_view);
                ad = row != null && row.getGlobalVisibleRect(new Rect()) ? row : null;
            }
            if (ad == null) {
                list.scrollBy(0, Math.max(1, list.getHeight() / 3));
                AppRun.settle();
            }
        }
        assertTrue("no ad row in the feed", ad != null);
        // Scrolls by the top of the ad's row, which brings the row to the top of the list so the
        // whole ad is visible.
        list.scrollBy(0, list.findContainingItemView(ad).getTop());
        AppRun.settle();
        assertTrue(ad.getController() != null);
        // Advances the clock one second at a time, up to 5 times, until the impression has been
        // reported to the server.
        for (int i = 0; i < 5 && impression() == null; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            AppRun.settle();
        }
        JsonObject impression = impression();
        assertTrue("no ad impression", impression != null);
        // The impression has to name one of the two ad set ids the test accepts.
        assertTrue(String.valueOf(impression), Arrays.asList(31, 32).contains(impression.get("adSetId").getAsInt()));
    }

    /** The feed ad impression the signed-in user's device reported, or null. */
    private static JsonObject impression() {
        // Only impressions from feed items made by the signed-in user count, so events left by
        // other tests are ignored.
        for (JsonObject event : StubServer.start().getState().getEvents()) {
            if ("AddAdImpression".equals(event.get("action").getAsString()) && "feed_item".equals(event.get("source").getAsString())
                    && event.get("userId").getAsInt() == App.getInstance().getUserManager().getUserId()) {
                return event;
            }
        }
        return null;
    }

    /** The store's two subscription products, as Play describes them. */
    private static java.util.List<SkuDetails> products() throws JSONException {
        // Prices are given in micros: 4,990,000 micros is 4.99 USD per month, and 59,990,000
        // micros is 59.99 USD per year.
        return Arrays.asList(
                new SkuDetails("{\"productId\":\"pro_monthly\",\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P1M\"}"),
                new SkuDetails("{\"productId\":\"pro_yearly\",\"price_amount_micros\":59990000,\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P1Y\"}"));
    }

    /** Opens Settings and taps Get Pro, as a free user does; returns the paywall once its offers show. */
    private static Activity paywallFromSettings(Activity home) {
        AppRun.javaHeapImages();
        Activity settings = AppRun.open(home, SettingsFragment.class, null);
        settings.findViewById(R.id.get_pro_button).performClick();
        Activity paywall = AppRun.follow(settings);
        assertTrue(String.valueOf(AppRun.shown(paywall)), AppRun.shown(paywall) instanceof ChooseSubscriptionFragment);
        // Lays out the paywall up to 10 times until the offers have arrived and "Monthly" shows.
        for (int i = 0; i < 10 && !AppRun.texts(paywall).contains("Monthly"); i++) {
            AppRun.layout(paywall);
        }
        return paywall;
    }

    /** The card of the offer showing the text. */
    private static View offer(Activity paywall, String text) {
        return AppRun.row(paywall, text).findViewById(R.id.offer_container);
    }

    /** Follows the account through the app's web service, as the follow button does. */
    private static void follow(String email) {
        // Finds the account's id by its email in the server state, then follows it as the
        // signed-in user. It settles up to 50 times until the callback has run and then requires
        // success.
        int id = StubServer.start().getState().findByEmail(email).getId();
        CompletableFuture<ServiceResult> done = new CompletableFuture<>();
        App.getInstance().getWebService().request(ServiceResult.class, "Profile/Follow", ParamMap.create().add("id", id), done::complete);
        for (int i = 0; i < 50 && !done.isDone(); i++) {
            AppRun.settle();
        }
        assertTrue(done.join().isSuccessful());
    }
}
