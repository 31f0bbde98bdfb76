/*
 * Fills a Google Mobile Ads unified native ad layout from a NativeAdItem and puts it into a
 * container. bindAd finds the ad view in the inflated root. populateAdView then registers and
 * fills its asset views and hands the ad to it, and the container's children are replaced by the
 * root. resizeMedia sizes the media view from the ad's aspect ratio. It also keeps weak references
 * and the screen width, so refreshMediaSize can redo the sizing after the width changes.
 */
package com.ralritec.app.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.ralritec.R;
import com.ralritec.app.ads.NativeAdItem;

import java.lang.ref.WeakReference;

public class NativeAdViewBinder {
    /**
     * Weak, so the binder does not keep the view or the ad from being collected; set only by
     * resizeMedia.
     */
    private WeakReference<MediaView> mediaViewRef;
    private WeakReference<UnifiedNativeAd> nativeAdRef;
    /**
     * Display width at the last sizing, which refreshMediaSize compares against.
     */
    private int screenWidth;

    /**
     * Headline and call_to_action views must exist, because they are cast and filled without null
     * checks. Logo, body and media views are optional and skipped when absent.
     */
    private boolean populateAdView(NativeAdItem item, UnifiedNativeAdView adview) {
        UnifiedNativeAd nativeAd = item.getNativeAd();

        nativeAd.getVideoController();

        adview.setHeadlineView(adview.findViewById(R.id.headline));
        adview.setCallToActionView(adview.findViewById(R.id.call_to_action));

        ((TextView) adview.getHeadlineView()).setText(nativeAd.getHeadline());
        ((Button) adview.getCallToActionView()).setText(nativeAd.getCallToAction());

        final SimpleDraweeView appLogo = adview.findViewById(R.id.app_logo);
        if(appLogo != null) {
            final NativeAd.Image logo = nativeAd.getIcon();
            // Without an icon the logo view is hidden and not registered as the icon view.
            if(logo == null) {
                appLogo.setVisibility(View.GONE);
            } else {
                appLogo.setImageURI(logo.getUri());
                adview.setIconView(appLogo);

            }
        }

        final TextView body = adview.findViewById(R.id.body);
        if(body != null) {
            adview.setBodyView(body);
            ((TextView) adview.getBodyView()).setText(nativeAd.getBody());
        }

        final MediaView adMedia = adview.findViewById(R.id.appinstall_media);
        if(adMedia != null) {
            adview.setMediaView(adMedia);
            resizeMedia(adMedia, nativeAd);
        }

        // Comes after all asset views are registered and filled.
        adview.setNativeAd(nativeAd);

        return true;
    }

    /**
     * Example: max 600 px, screen 1080, 16:9 video gives 600x337. On a 480 px screen it gives
     * width -1 and height 270. At aspect 0.5 the height 1200 is capped to 600 and the width
     * becomes 300.
     */
    private void resizeMedia(MediaView mediaView, UnifiedNativeAd nativeAd) {
        mediaViewRef = new WeakReference<>(mediaView);
        nativeAdRef = new WeakReference<>(nativeAd);
        screenWidth = mediaView.getResources().getDisplayMetrics().widthPixels;
        float maxHeight = mediaView.getResources().getDimension(R.dimen.feed_image_max_width);
        float maxWidth = mediaView.getResources().getDimension(R.dimen.feed_image_max_width);

        float aspectRatio = 0;
        int imgHeight = 0;

        // Video aspect ratio wins; otherwise the first image's intrinsic drawable size is used.
        if(nativeAd.getVideoController().hasVideoContent()) {
            aspectRatio = nativeAd.getVideoController().getAspectRatio();

        } else if(nativeAd.getImages().size() > 0) {
            NativeAd.Image img = nativeAd.getImages().get(0);
            aspectRatio = 1.0f * img.getDrawable().getIntrinsicWidth() / img.getDrawable().getIntrinsicHeight();
            imgHeight = img.getDrawable().getIntrinsicHeight();
        }

        // With neither a video nor an image, the layout params are left as they are.
        if(aspectRatio == 0) {
            return;
        }

        float calculatedHeight = 0;
        float calculatedWidth = 0;

        calculatedWidth = maxWidth;
        if(maxWidth > screenWidth) {
            // width -1 lets the media view match its parent
            maxWidth = screenWidth;
            calculatedWidth = -1;
        }
        calculatedHeight = maxWidth / aspectRatio;
        if(calculatedHeight > maxHeight) {
            calculatedHeight = maxHeight;
            calculatedWidth =  calculatedHeight * aspectRatio;
        }

        // An image taller than 256 px but shorter than the computed height caps the height; for
        // example, 300 against 337 gives 300.
        if(imgHeight > 256 && imgHeight < calculatedHeight) {
            calculatedHeight = imgHeight;
        }

        // Float values are truncated by the int casts.
        mediaView.getLayoutParams().width = (int)calculatedWidth;
        mediaView.getLayoutParams().height = (int)calculatedHeight;
        mediaView.requestLayout();
    }

    /**
     * Does nothing if no sizing has happened yet, if either object has been collected, or if the
     * width is unchanged.
     */
    public void refreshMediaSize() {
        if(mediaViewRef != null && nativeAdRef != null) {
            MediaView mediaView = mediaViewRef.get();
            UnifiedNativeAd nativeAd = nativeAdRef.get();

            if (mediaView != null && nativeAd != null) {
                int newScreenWidth = mediaView.getResources().getDisplayMetrics().widthPixels;
                if (newScreenWidth != screenWidth) {
                    resizeMedia(mediaView, nativeAd);
                }
            }
        }
    }

    /**
     * Returns null when the item has no native ad; otherwise it returns the ad view found in
     * rootView.
     */
    public UnifiedNativeAdView bindAd(View rootView, NativeAdItem item, ViewGroup adViewContainer, String loc) {
        UnifiedNativeAdView adview = null;
        if(item.getNativeAd() != null) {
            UnifiedNativeAdView adContainer = (UnifiedNativeAdView) rootView.findViewById(R.id.native_app_install_ad_view);
            if (populateAdView(item, adContainer)) {
                // Clears any previously shown ad before the new root is added.
                adViewContainer.removeAllViews();

                AdTracker tracker = rootView.findViewById(R.id.ad_tracker);
                tracker.bind(item.getAd(), loc);

                adViewContainer.addView(rootView);
                adViewContainer.setVisibility(View.VISIBLE);
            }
            adview = adContainer;
        }
        return adview;
    }

}
