/*
 * Fresco image view that loads a post image from a URL or a local file and tints a caller-supplied
 * layout and button to match that image. Each load method builds a high-priority request and a
 * controller that replaces the current one. loadAndTint then fetches the decoded bitmap separately
 * through the image pipeline, samples the image's top-right corner with Palette, and applies the
 * colors once Palette finishes.
 */
package com.ralritec.app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.util.AttributeSet;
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
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.ralritec.R;
import com.ralritec.app.chips.AspectRatioImageListener;
import com.ralritec.app.theme.ColorUtils;

public class PostImageView extends SimpleDraweeView {
    public PostImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A second fetch of the same request exists only so the bitmap can be inspected; the view
     * displays the image through the controller set at the end.
     */
    private void loadAndTint(ImageButton button, LinearLayout layout, ImageRequest request, DraweeController controller) {
        ImagePipeline pipeline = Fresco.getImagePipeline();
        DataSource<CloseableReference<CloseableImage>> dataSource = pipeline.fetchDecodedImage(request, getContext());
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(Bitmap bitmap) {
                // A null bitmap leaves the colors unchanged.
                if (bitmap == null) {
                    return;
                }

                // Picks the background color from the top-right corner of the image
                final int size = (int) Math.min(Math.max(bitmap.getWidth(), bitmap.getHeight()) * 0.1, Math.min(bitmap.getWidth(), bitmap.getHeight()));
                // The square's side is 10% of the longer edge, capped by the shorter edge:
                // 2000x1000 gives 200, so the region is x 1800 to 2000, y 0 to 200. The bitmap is
                // copied because the subscriber's bitmap is valid only during this callback, while
                // Palette works asynchronously.
                Palette.Builder palette = Palette.from(bitmap.copy(Bitmap.Config.ARGB_8888, false));
                palette.setRegion(bitmap.getWidth() - size, 0, bitmap.getWidth(), size);

                palette.generate(p -> {
                    // Falls back to info_background when the region has no dominant color; the
                    // button icon gets a color that contrasts with the background.
                    final int backColor = p.getDominantColor(getResources().getColor(R.color.info_background));
                    layout.setBackgroundColor(backColor);
                    button.getDrawable().setColorFilter(ColorUtils.contrastingTextColor(backColor), PorterDuff.Mode.SRC_IN);
                });
            }

            // A failed fetch leaves the layout and button colors as they were.
            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {

            }
        }, CallerThreadExecutor.getInstance());

        setController(controller);

    }

    public void loadImageUrl(ImageButton button, LinearLayout layout, String url) {
        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(url))
                .setRequestPriority(Priority.HIGH)
                .build();

        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(getController())
                .setTapToRetryEnabled(true)
                .setControllerListener(new AspectRatioImageListener(this, false, true))
                .build();
        loadAndTint(button, layout, request, controller);
    }

    /**
     * ResizeOptions asks the pipeline to decode near w by h, which also shrinks the bitmap sampled
     * for colors.
     */
    public void loadResizedImage(Uri fileUri, LinearLayout layout, ImageButton button, int w, int h) {
        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(fileUri)
                .setResizeOptions(new ResizeOptions(w, h))
                .setRequestPriority(Priority.HIGH)
                .build();

        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(getController())
                .setTapToRetryEnabled(true)
                .setControllerListener(new AspectRatioImageListener(this, false, true))
                .build();
        setController(controller);
        loadAndTint(button, layout, request, controller);
    }

    /**
     * Delegates to loadImageUrl with the arguments reordered.
     */
    public void showImageUrl(String uri, LinearLayout layout, ImageButton button) {
        loadImageUrl(button, layout, uri);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
}
