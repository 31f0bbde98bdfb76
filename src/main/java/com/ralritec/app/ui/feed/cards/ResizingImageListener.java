/*
 * Sizes a feed image's drawee from decoded image info. It sets the view's aspect ratio so that the
 * height at full screen width never exceeds the feed_image_max_width dimension. The two methods
 * apply the same limit-to-width stretch and height cap in opposite order, and only the
 * height-based one calls onAspectCapped when the cap applies.
 */
package com.ralritec.app.ui.feed.cards;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.ralritec.R;
import com.ralritec.app.chips.AspectRatioImageListener;

public class ResizingImageListener extends AspectRatioImageListener {
    public ResizingImageListener(SimpleDraweeView imageView, boolean limitToMaxWidth, boolean allowUpscale) {
        super(imageView, limitToMaxWidth, allowUpscale);
    }

    @Override
    public void adjustAspectRatioByWidth(ImageInfo info) {
        if (info == null) return;

        final int screenWidth = imageView.getResources().getDisplayMetrics().widthPixels;
        final float maxDimenValue = imageView.getResources().getDimension(R.dimen.feed_image_max_width);
        final float maxWidth = imageView.getResources().getDimension(R.dimen.feed_image_max_width);

        float aspectRatio = info.getWidth() * 1f / info.getHeight();

        // Example: a 1080 px screen, a 600 px max and a 400×800 image give ratio 0.5. Limiting
        // gives a height of 600 / 0.5 = 1200 and a ratio of 0.9. The cap then sees 1080 / 0.9 =
        // 1200 > 600 and sets the ratio to 1.8, a 600 px tall view.
        if (screenWidth > maxDimenValue && limitToMaxWidth) {
            final float imageHeight = maxDimenValue / aspectRatio;
            aspectRatio = screenWidth / imageHeight;
        }

        if (screenWidth / aspectRatio > maxWidth) {
            aspectRatio = screenWidth / maxWidth;
        }

        imageView.setAspectRatio(aspectRatio);
        imageView.requestLayout();
    }

    @Override
    public void adjustAspectRatioByHeight(ImageInfo info) {
        if (info == null) return;

        final int screenWidth = imageView.getResources().getDisplayMetrics().widthPixels;
        final float maxDimenValue = imageView.getResources().getDimension(R.dimen.feed_image_max_width);
        final float maxWidth = imageView.getResources().getDimension(R.dimen.feed_image_max_width);

        float aspectRatio = info.getWidth() * 1f / info.getHeight();

        if (screenWidth / aspectRatio > maxWidth) {
            aspectRatio = screenWidth / maxWidth;
            onAspectCapped();
        }

        if (screenWidth > maxDimenValue && limitToMaxWidth) {
            final float imageHeight = maxWidth / aspectRatio;
            aspectRatio = screenWidth / imageHeight;
        }

        imageView.setAspectRatio(aspectRatio);
        imageView.requestLayout();
    }

    public void onAspectCapped() {
        throw null;
    }
}
