/*
 * Reports an impression for the Ad passed to bind, once per instance while the ad stays unviewed.
 * bind must run before the view is attached, since only onAttachedToWindow starts tracking. Each
 * one-second tick checks that at least 60% of the view's height and its full width are on screen,
 * then sends the impression and marks the ad viewed, which ends the ticks.
 */
package com.ralritec.app.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.ralritec.app.App;
import com.ralritec.core.models.Ad;

public class AdTracker extends View {
    private Ad ad;
    private String source;

    public AdTracker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Polls once per second. If the ViewCompat.isAttachedToWindow check fails, polling stops and only restarts on the
     * next attach.
     */
    private void startViewTracking() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(!androidx.core.view.ViewCompat.isAttachedToWindow(AdTracker.this)) {
                    return;
                }

                Rect rect = new Rect();
                boolean hasVisibleRect = getGlobalVisibleRect(rect);

                if(hasVisibleRect) {
                    int visibleHeight = rect.height();
                    int adHeight = getHeight();

                    // Integer 60% threshold of the height: a 250px view needs 150 visible pixels,
                    // and truncation makes a 99px view need 59.
                    int percent = (adHeight * 60 / 100);

                    if(percent <= visibleHeight) {
                        // The visible width must equal the full width, so a horizontally clipped
                        // view never counts.
                        if(getWidth() == rect.width() && !ad.isViewed()) {
                            sendImpression();
                            ad.setViewed(true);
                        }
                    }
                }

                if(!ad.isViewed()) {
                    handler.postDelayed(this, 1000);
                }
            }
        });
    }

    private void sendImpression() {
        // The result is only logged; the ad is marked viewed right after this call whatever the
        // outcome, so the impression is not sent again.
        App.getInstance().getAccountManager().sendAdImpression(source, ad.getAdSetId(), (result) -> {
            Log.i("Send Impression", result.isSuccessful() + " - " + result.isSuccessful() + " - " + result.isSuccessful());
        });
    }

    public void bind(Ad ad, String source) {
        this.ad = ad;
        this.source = source;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Skips tracking when no ad is bound or the ad is already viewed, so re-attaching a viewed
        // ad starts no polling.
        if(ad != null && !ad.isViewed()) {
            startViewTracking();
        }
    }
}
