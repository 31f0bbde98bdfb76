/*
 * Binds a Google unified native ad from a NativeAdItem into a feed row and delays destroying ads
 * that have left the screen. The constructor registers the headline, the call to action and any
 * icon, body or media view with the UnifiedNativeAdView. onBind fills those views, restores a
 * missing native ad from the account manager by key, and sizes the media view. A static pending
 * list and main-looper handler are shared by all instances: scheduleCleanup queues the bound item,
 * a task destroys queued ads 30 seconds later, and binding an item again takes it off the queue so
 * a visible ad survives.
 */
package com.ralritec.app.ui.ads;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ads.NativeAdItem;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.feed.cards.AbstractFeedHolder;
import com.ralritec.app.ui.premium.ChooseSubscriptionFragment;
import com.ralritec.app.views.AdTracker;

import app.bundle.BundleBuilder;

import java.util.ArrayList;
import java.util.List;

public class NativeAdViewHolder extends AbstractFeedHolder implements View.OnClickListener {

    //region Fields

    private NativeAdItem nativeAdItem;
    private UnifiedNativeAdView nativeAdView;
    private Button callToAction;
    private TextView headline;
    private TextView body;
    private SimpleDraweeView appLogo;
    private MediaView mediaView;
    private Button removeAdsButton;

    private AdTracker adTracker;
    private String placement;

    /**
     * Shared by every holder instance: the items whose native ads wait to be destroyed, the
     * main-looper handler that delays that, and the task that does it.
     */
    private static List<NativeAdItem> pendingAds = new ArrayList<>();
    private static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Destroys each pending native ad and clears it on its item, so a later bind sees null and
     * looks it up again, then empties the list.
     */
    private static Runnable cleanupTask = () -> {
        for (NativeAdItem adItem : pendingAds) {
            if (adItem.getNativeAd() != null) {
                adItem.getNativeAd().destroy();
                adItem.setNativeAd(null);
            }
        }

        pendingAds.clear();
    };

    //endregion

    public NativeAdViewHolder(View itemView, String placement) {
        super(itemView);
        this.placement = placement;

        //region Init view

        nativeAdView = itemView.findViewById(R.id.native_app_install_ad_view);
        headline = itemView.findViewById(R.id.headline);
        callToAction = itemView.findViewById(R.id.call_to_action);
        removeAdsButton = itemView.findViewById(R.id.remove_ads_button);
        adTracker = itemView.findViewById(R.id.ad_tracker);

        // Headline and call to action are registered unconditionally, so every layout used here
        // must contain them; icon, body and media are optional.
        nativeAdView.setHeadlineView(headline);
        nativeAdView.setCallToActionView(callToAction);

        appLogo = nativeAdView.findViewById(R.id.app_logo);
        if (appLogo != null) {
            nativeAdView.setIconView(appLogo);
        }

        body = nativeAdView.findViewById(R.id.body);
        if (body != null) {
            nativeAdView.setBodyView(body);
        }

        mediaView = nativeAdView.findViewById(R.id.appinstall_media);
        if (mediaView != null) {
            nativeAdView.setMediaView(mediaView);
        }

        if (removeAdsButton != null) {
                Drawable icon = removeAdsButton.getCompoundDrawables()[0];
                icon.setColorFilter(ColorUtils.resolveThemeColor(removeAdsButton.getContext(), R.attr.textColorPrimaryColored), PorterDuff.Mode.SRC_IN);
                removeAdsButton.setOnClickListener(this);
        }

        //endregion
    }

    /**
     * Called on bind so an ad that is being shown again is not destroyed by the pending cleanup.
     */
    private static void removePending(NativeAdItem item) {
        pendingAds.remove(item);
    }

    private static void addPending(NativeAdItem item) {
        // Removing the callback restarts the timer, so the 30-second delay counts from the latest
        // addition. With more than one item already waiting, the list is flushed first: sizes go 0
        // to 1 to 2, then a third call destroys both and leaves 1, so at most two ads wait.
        handler.removeCallbacks(cleanupTask);
        if (pendingAds.size() > 1) {
            // release the waiting ads right away when more than one is pending
            cleanupTask.run();
        }
        pendingAds.add(item);
        handler.postDelayed(cleanupTask, 30000);
    }

    /**
     * Sizes the media view from the video's aspect ratio or the first image's intrinsic size,
     * inside a box whose width and height both come from feed_image_max_width. With a 600 px bound
     * on a 1080 px screen, a 1200x800 image (ratio 1.5) gives 600x400; a 400x800 image (ratio 0.5)
     * first gets height 1200, which is capped to 600 with width 300.
     */
    private void sizeMediaView(com.google.android.gms.ads.formats.UnifiedNativeAd nativeAd) {
        int screenWidth = mediaView.getResources().getDisplayMetrics().widthPixels;

        int knownHeight = 0;

        float maxWidth = mediaView.getResources().getDimension(R.dimen.feed_image_max_width);
        float maxHeight = mediaView.getResources().getDimension(R.dimen.feed_image_max_width);
        float aspectRatio = 0;

        if (nativeAd.getVideoController().hasVideoContent()) {
            aspectRatio = nativeAd.getVideoController().getAspectRatio();
        } else {
            if (nativeAd.getImages().size() > 0) {
                com.google.android.gms.ads.formats.NativeAd.Image image = (com.google.android.gms.ads.formats.NativeAd.Image) nativeAd.getImages().get(0);
                aspectRatio = 1.0f * image.getDrawable().getIntrinsicWidth() / image.getDrawable().getIntrinsicHeight();
                knownHeight = image.getDrawable().getIntrinsicHeight();
            }
        }
        // With no video ratio and no images the ratio stays 0 and the layout params keep their
        // previous values.
        if (aspectRatio == 0) return;
        float mediaWidth;
        float mediaHeight;
        // On a screen narrower than the bound, width becomes -1, the MATCH_PARENT value, and the
        // height is computed from the screen width.
        if (maxWidth > screenWidth) {
            maxWidth = screenWidth;
            mediaWidth = -1; // fill parent width
        } else {
            mediaWidth = maxWidth;
        }
        mediaHeight = maxWidth / aspectRatio;
        if (mediaHeight > maxHeight) {
            mediaHeight = maxHeight;
            mediaWidth = maxHeight * aspectRatio;
        }
        // knownHeight is only set from an image, so video ads never hit this cap; it lowers only
        // the height.
        if (knownHeight > 256 && knownHeight < mediaHeight) mediaHeight = knownHeight; //Do not produce low quality images
        mediaView.getLayoutParams().width = (int) mediaWidth;
        mediaView.getLayoutParams().height = (int) mediaHeight;
        mediaView.requestLayout();
    }

    /**
     * Queues the bound item for delayed destruction; it needs a prior onBind, since it reads
     * nativeAdItem.
     */
    public void scheduleCleanup() {
        if (nativeAdItem.getNativeAd() != null) {
            addPending(nativeAdItem);
        }
    }

    @Override
    public void onBind(Object item) {
        nativeAdItem = (NativeAdItem)item;

        // A null native ad, for example one already destroyed by the cleanup, is restored from the
        // account manager by the item's key. If none is found the method returns and the views
        // keep whatever they last showed.
        if (nativeAdItem.getNativeAd() == null) {
            NativeAdItem nai = App.getInstance().getAccountManager().findNativeAdItem(nativeAdItem.getKey());
            if (nai != null) {
                nativeAdItem.setNativeAd(nai.getNativeAd());
            }
            if (nativeAdItem.getNativeAd() == null) {
                return;
            }
        }
        removePending(nativeAdItem);

        com.google.android.gms.ads.formats.UnifiedNativeAd nativeAd = nativeAdItem.getNativeAd();

        nativeAd.getVideoController();

        headline.setText(nativeAd.getHeadline());
        callToAction.setText(nativeAd.getCallToAction());

        if (appLogo != null) {
            if (nativeAd.getIcon() != null) {
                appLogo.setImageURI(nativeAd.getIcon().getUri());
            } else
                appLogo.setImageURI((String) null);
        }

        if (body != null) {
            body.setText(nativeAd.getBody());
        }

        adTracker.bind(nativeAdItem.getAd(), placement);

        // The ad is attached after its asset views are filled, and the media view is then sized
        // from the same ad.
        nativeAdView.setNativeAd(nativeAd);
        if (mediaView != null) {
            sizeMediaView(nativeAd);
        }

        if (removeAdsButton != null) {
            // Visibility follows the flag on the item's Ad model and is set both ways for recycled
            // rows.
            removeAdsButton.setVisibility(nativeAdItem.getAd().getShowRemoveButton() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The remove-ads button is the only view wired to this listener; it opens the same
            // subscription screen as the self-served ad holder.
            case R.id.remove_ads_button:
                BaseActivity ba = App.getInstance().getCurrentActivity();
                BundleBuilder bb = new BundleBuilder();
                bb.putBoolean("is_ad", true);
                bb.putString("ad_key", "feed-remove-ads");
                ba.openActivityWithArgs(ChooseSubscriptionFragment.class, bb.getBundle());
                break;
        }
    }
}
