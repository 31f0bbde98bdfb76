/*
 * Resizes a SimpleDraweeView to fit each image Fresco delivers, both intermediate and final, by
 * setting the view's aspect ratio from the image's width and height. widthBased chooses between
 * plain width-driven scaling and a mode that also caps the height. In both modes, limitToMaxWidth
 * recomputes the ratio on screens wider than feed_image_max_width, so that the full-width view
 * gets the height an image of that maximum width would have. The click listener is attached only
 * when the final image arrives.
 */
package com.ralritec.app.chips;

import android.graphics.drawable.Animatable;
import android.view.View;

import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.ralritec.R;

public class AspectRatioImageListener extends BaseControllerListener<ImageInfo>
{
    public boolean limitToMaxWidth;
    public SimpleDraweeView imageView;
    private boolean widthBased;
    private View.OnClickListener clickListener;

    public AspectRatioImageListener(final SimpleDraweeView imageView, final boolean limitToMaxWidth, boolean widthBased)
    {
        this(imageView, limitToMaxWidth);
        this.widthBased = widthBased;
    }

    public void setOnClickListener(View.OnClickListener listener)
    {
        clickListener = listener;
    }

    public AspectRatioImageListener(final SimpleDraweeView imageView, final boolean limitToMaxWidth)
    {
        this.imageView = imageView;
        this.limitToMaxWidth = limitToMaxWidth;
    }

    protected void adjustAspectRatioByWidth(ImageInfo image)
    {
        // Both adjust methods do nothing for a null image and leave the view's previous ratio in
        // place.
        if (image == null)
            return;
        int width = imageView.getResources().getDisplayMetrics().widthPixels;
        float maxWidth = imageView.getResources().getDimension(R.dimen.feed_image_max_width);
        // The ratio is width divided by height. Multiplying by 1.0f keeps the division from
        // truncating to an integer.
        float aspectRatio = image.getWidth() * 1.0f / image.getHeight();
        if (width > maxWidth && limitToMaxWidth)
        {
            // Example: screen 1440, max width 1000, image ratio 2. The height becomes 500 and the
            // ratio 1440/500 = 2.88.
            float height = maxWidth / aspectRatio;
            aspectRatio = width / height;
        }
        imageView.setAspectRatio(aspectRatio);
        imageView.requestLayout();
    }

    protected void adjustAspectRatioByHeight(ImageInfo image)
    {
        if (image == null)
            return;
        int width = imageView.getResources().getDisplayMetrics().widthPixels;
        float maxHeight = imageView.getResources().getDimension(R.dimen.feed_image_max_height);
        float maxWidth = imageView.getResources().getDimension(R.dimen.feed_image_max_width);
        float aspectRatio = image.getWidth() * 1.0f / image.getHeight();
        // width / aspectRatio is the height the view would take at full screen width. Example:
        // width 1080 and ratio 0.5 give 2160. With maxHeight 1200 the ratio becomes 0.9, so the
        // view is 1200 tall.
        if (width / aspectRatio > maxHeight)
            aspectRatio = width / maxHeight;
        // This cap runs after the height cap, so the max-width rule wins when both apply.
        if (width > maxWidth && limitToMaxWidth)
        {
            float height = maxWidth / aspectRatio;
            aspectRatio = width / height;
        }
        imageView.setAspectRatio(aspectRatio);
        imageView.requestLayout();
    }

    @Override
    public void onFinalImageSet(String id, ImageInfo image, Animatable animatable)
    {
        if (widthBased)
            adjustAspectRatioByWidth(image);
        else adjustAspectRatioByHeight(image);
        // Until the final image is set, the view keeps whatever click listener it already had.
        if (clickListener != null)
            imageView.setOnClickListener(clickListener);
    }

    @Override
    public void onIntermediateImageSet(String id, ImageInfo image)
    {
        if (widthBased)
            adjustAspectRatioByWidth(image);
        else adjustAspectRatioByHeight(image);
    }
}
