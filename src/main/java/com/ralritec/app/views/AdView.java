/*
 * An ad banner view that displays an image through Fresco and, with a separate decode of the same
 * request, samples a colour from the image's top-right corner. That colour becomes the background
 * of a container passed in by the caller and a contrasting tint for a button icon passed in by the
 * caller. For a bound Ad of type 1 it also polls visibility once per second. Once at least 60% of
 * its height and all of its width are visible, it reports the impression and marks the ad viewed.
 * bind must come before attachment for tracking to start.
 */
package com.ralritec.app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.palette.graphics.Palette;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.chips.AspectRatioImageListener;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.core.models.Ad;

public class AdView extends SimpleDraweeView {

    private Ad ad;
    private String source;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void loadImage(ImageButton textButton, LinearLayout dynamicBox, ImageRequest request, DraweeController controller) {

        // A separate decode of the same request, independent of the controller set at the end,
        // used only for colour sampling.
        DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, getContext());


        dataSource.subscribe(
                // Create Callback
                new BaseBitmapDataSubscriber() {

                    @Override
                    protected void onNewResultImpl(Bitmap bitmap) {

                        if(bitmap == null) {
                            return;
                        }

                        // The sample square's side is 10% of the longer edge, clamped to both
                        // edges: a 400x100 bitmap gives 40, and a 1000x50 bitmap gives min(100,
                        // 50) = 50.
                        double size = Math.max(bitmap.getWidth(), bitmap.getHeight()) * 0.1;

                        size = Math.min(size, bitmap.getWidth());
                        size = Math.min(size, bitmap.getHeight());

                        Palette.Builder builder = Palette.from(bitmap);

                        // The region is the top-right square: for a 400x100 bitmap with size 40 it
                        // spans x 360 to 400 and y 0 to 40.
                        builder.setRegion(bitmap.getWidth() - (int)size, 0, bitmap.getWidth(), (int)size);

                        Palette palette = builder.generate();
                        // info_background is the fallback when the palette finds no dominant
                        // colour.
                        int color = palette.getDominantColor(getResources().getColor(R.color.info_background));

                        // Posted to the container because CallerThreadExecutor runs this callback
                        // on whatever thread delivers the result, while view changes belong on the
                        // UI thread.
                        dynamicBox.post(() -> {
                            dynamicBox.setBackgroundColor(color);
                            // SRC_IN keeps the icon's shape and replaces its colours with the
                            // contrasting colour.
                            textButton.getDrawable().setColorFilter(ColorUtils.contrastingTextColor(color), PorterDuff.Mode.SRC_IN);
                        });
                    }

                    // On failure the container and button keep their current colours.
                    @Override
                    protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {

                    }
                },
                CallerThreadExecutor.getInstance()
        );

        // The displayed image comes from this controller; the subscription above only affects
        // colours.
        setController(controller);
    }

    private void startViewTracking() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(!androidx.core.view.ViewCompat.isAttachedToWindow(AdView.this)) {
                    return;
                }

                Rect rect = new Rect();
                boolean hasVisibleRect = getGlobalVisibleRect(rect);

                if(hasVisibleRect) {
                    int visibleHeight = rect.height();
                    int adHeight = getHeight();

                    // Integer 60% threshold of the height; for example a 200px banner needs 120
                    // visible pixels.
                    int percent = (adHeight * 60 / 100);

                    if(percent <= visibleHeight) {
                        // The visible width must equal the full view width; the isViewed check
                        // keeps a repeated tick from sending twice.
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
        // The result is only logged; the caller marks the ad viewed regardless of the outcome.
        App.getInstance().getAccountManager().sendAdImpression(source, ad.getAdSetId(), (result) -> {
            Log.i("Send Impression", result.isSuccessful() + " - " + result.isSuccessful() + " - " + result.isSuccessful());
        });
    }

    public void bind(Ad ad, String source) {
        this.ad = ad;
        this.source = source;
    }

    /**
     * FULL_FETCH allows loading from the network, setOldController lets Fresco reuse the current
     * controller on rebind, and the listener receives this view and the singleImage flag.
     */
    public void loadBanner(ImageButton textButton, LinearLayout dynamicBox, String adPath, boolean singleImage) {
        ImageRequest request =
                ImageRequestBuilder.newBuilderWithSource(Uri.parse(adPath))
                        .setRequestPriority(Priority.HIGH)
                        .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                        .build();

        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(getController())
                .setTapToRetryEnabled(true)
        .setControllerListener(new AspectRatioImageListener(this, singleImage)).build();

        loadImage(textButton, dynamicBox, request, controller);
    }

    /**
     * Delegates to loadBanner with the arguments reordered.
     */
    public void loadAd(String imagePath, boolean singleImage, LinearLayout dynamicBox, ImageButton textButton) {
        loadBanner(textButton, dynamicBox, imagePath, singleImage);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Only ads with type 1 start polling here; other types are never tracked by this view.
        if(ad != null && ad.getType() == 1 && !ad.isViewed()) {
            startViewTracking();
        }
    }
}
