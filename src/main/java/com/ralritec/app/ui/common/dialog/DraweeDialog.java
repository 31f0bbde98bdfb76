/*
 * Shows an image full screen in a zoomable view that grows out of a source view on screen and
 * shrinks back into it on close. setSource supplies the source view and image requests before the
 * dialog is shown. onCreateView loads the image, and a one-shot pre-draw listener places it over
 * the source and animates it to full size. computeTransform gives the scale and offset for both
 * that opening animation and animateDismiss, which runs on back press or tap once the zoom is back
 * at 1. If no source was set, onStart dismisses the dialog.
 */
package com.ralritec.app.ui.common.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.ralritec.R;

import me.relex.photodraweeview.OnViewTapListener;
import me.relex.photodraweeview.PhotoDraweeView;

public class DraweeDialog extends AppDialog implements ViewTreeObserver.OnPreDrawListener, OnViewTapListener, View.OnClickListener
{
    private PhotoDraweeView photoView;

    private ViewGroup container;

    /**
     * View the image animates out of and back into; it is hidden while the viewer is open and made
     * visible again at the end of the close animation.
     */
    private View sourceView;

    /**
     * Handed to Fresco in order; the first request that can supply an image is shown.
     */
    private ImageRequest[] imageRequests;

    private View overlay;

    @Override protected boolean isWidthAdjusted()
    {
        return false;
    }

    @Override public void onStart()
    {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog != null && dialog.getWindow() != null)
        {
            // Window animations are turned off because the open and close motion comes from
            // animating photoView itself.
            dialog.getWindow().setWindowAnimations(R.style.DialogNoAnimation);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // On Lollipop and later the content is laid out under a transparent status bar, so
                // the image can extend behind it.
                dialog.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                dialog.getWindow().setStatusBarColor(Color.TRANSPARENT);
            }
        }

        // sourceView is a plain field set only through setSource and nothing here saves it, so a
        // dialog without one closes instead of showing an empty viewer.
        if (sourceView == null)
        {
            dismissAllowingStateLoss();
        }
    }

    @Override public Dialog createDialog(Bundle savedInstanceState)
    {
        // Back is overridden so it first resets the zoom and otherwise plays the close animation,
        // instead of cancelling the dialog directly.
        return new Dialog(getActivity(), R.style.AppFullscreenDialogTheme)
        {
            @Override public void onBackPressed()
            {
                dismissOrResetZoom();
            }
        };
    }

    /**
     * If zoomed in, animates the scale back to 1 around the container centre; only at scale 1 does
     * it start the close animation. Back press and taps on the overlay both end here.
     */
    private void dismissOrResetZoom()
    {
        if (photoView.getScale() != 1f)
        {
            photoView.setScale(1f, container.getWidth() / 2, container.getHeight() / 2, true);
        }
        else
        {
            animateDismiss();
        }
    }

    public void setSource(View view, ImageRequest... requests)
    {
        sourceView = view;
        imageRequests = requests;
    }

    /**
     * Taps on the photo are routed through the overlay's click, so both kinds of tap reach
     * onClick.
     */
    @Override public void onViewTap(View view, float x, float y)
    {
        overlay.performClick();
    }

    @Override public void onClick(View view)
    {
        if (view.getId() == R.id.overlay)
        {
            dismissOrResetZoom();
        }
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        this.container = (ViewGroup) inflater.inflate(R.layout.dialog_drawee, container, false);

        photoView = this.container.findViewById(R.id.image_view);
        overlay = this.container.findViewById(R.id.overlay);

        // Without a source view no listeners or image are set up, and onStart will dismiss the
        // dialog.
        if (sourceView != null)
        {
            overlay.setOnClickListener(this);
            photoView.setOnViewTapListener(this);

            // Tap-to-retry lets a failed load be retried by tapping the image.
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setFirstAvailableImageRequests(imageRequests)
                .setTapToRetryEnabled(true)
                .setOldController(photoView.getController())
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override public void onFinalImageSet(String s, final ImageInfo imageInfo,
                        Animatable animatable)
                    {
                        super.onFinalImageSet(s, imageInfo, animatable);
                        // Passes the loaded image's dimensions to the zoomable view once the final
                        // image is set.
                        photoView.update(imageInfo.getWidth(), imageInfo.getHeight());
                    }
                })
                .build();
            photoView.setController(controller);
            // The entry animation needs the laid-out sizes of container and source, so it is set
            // up in onPreDraw rather than here.
            photoView.getViewTreeObserver().addOnPreDrawListener(this);
            // The overlay starts transparent and fades in together with the image.
            overlay.setAlpha(0f);
        }

        // Outside touches and cancel do not close the dialog, so closing goes through
        // dismissOrResetZoom and its animation.
        setCancelable(false);

        return this.container;
    }

    private void animateDismiss()
    {
        // Recomputes the opening transform, so the image shrinks onto the source view's current
        // position and size.
        Transform transform = computeTransform();

        ViewPropertyAnimatorCompat viewPropertyAnimator = ViewCompat.animate(photoView);
        viewPropertyAnimator.translationX(transform.translationX);
        viewPropertyAnimator.translationY(transform.translationY);
        viewPropertyAnimator.scaleX(transform.scale);
        viewPropertyAnimator.scaleY(transform.scale);
        viewPropertyAnimator.setInterpolator(new DecelerateInterpolator());
        viewPropertyAnimator.setDuration(300);
        // The source becomes visible only when the image has reached it; then the dialog closes.
        viewPropertyAnimator.withEndAction(() -> {
            sourceView.setVisibility(View.VISIBLE);
            dismiss();
        });
        viewPropertyAnimator.start();

        viewPropertyAnimator = ViewCompat.animate(overlay);
        viewPropertyAnimator.alpha(0f);
        viewPropertyAnimator.setDuration(300);
        viewPropertyAnimator.start();
    }

    @Override public boolean onPreDraw()
    {
        // Removed at once so the start transform is applied only on the first frame.
        photoView.getViewTreeObserver().removeOnPreDrawListener(this);

        final Transform transform = computeTransform();

        // The photo view takes the source's aspect ratio, so when scaled down it matches the
        // source box exactly.
        photoView.setAspectRatio(transform.aspectRatio);
        photoView.setScaleX(transform.scale);
        photoView.setScaleY(transform.scale);
        photoView.setTranslationX(transform.translationX);
        photoView.setTranslationY(transform.translationY);

        // The 50 ms delay lets the start transform be drawn before animating to identity. Hiding
        // the source at that moment leaves only the animated copy visible.
        photoView.postDelayed(() -> {
            ViewPropertyAnimatorCompat viewPropertyAnimator = ViewCompat.animate(photoView);
            viewPropertyAnimator.translationX(0f);
            viewPropertyAnimator.translationY(0f);
            viewPropertyAnimator.scaleX(1);
            viewPropertyAnimator.scaleY(1);
            viewPropertyAnimator.setInterpolator(new DecelerateInterpolator());
            viewPropertyAnimator.setDuration(300);
            viewPropertyAnimator.start();

            viewPropertyAnimator = ViewCompat.animate(overlay);
            viewPropertyAnimator.alpha(1f);
            viewPropertyAnimator.setDuration(300);
            viewPropertyAnimator.start();

            sourceView.setVisibility(View.INVISIBLE);
        }, 50);

        // Returning false cancels this frame, so the image is never drawn at full size before the
        // start transform takes effect.
        return false;
    }

    // translation and scale that place the full-size image over the source view
    private Transform computeTransform()
    {
        // Fits a centred box with the source's aspect ratio inside the container, then scales it
        // to the source width. Example: container 1080x1920 and source 540x270 at offset (100,
        // 400). Aspect 2 exceeds 0.5625, so the box height is 1080 / 2 = 540 with top (1920 - 540)
        // / 2 = 690. Scale is 540 / 1080 = 0.5, translationX is 100 - 0 - 1080 * 0.5 / 2 = -170,
        // and translationY is 400 - 690 - 540 * 0.5 / 2 = -425.
        int viewWidth = sourceView.getWidth();
        int viewHeight = sourceView.getHeight();
        int imageWidth = container.getWidth();
        int imageHeight = container.getHeight();

        float viewAspectRatio = 1f * viewWidth / viewHeight;
        float imageAspectRatio = 1f * imageWidth / imageHeight;

        int[] imageLocation = new int[2];
        int[] viewLocation = new int[2];
        container.getLocationOnScreen(imageLocation);
        sourceView.getLocationOnScreen(viewLocation);
        // Source position relative to the container, because the translations are applied in the
        // container's coordinates.
        int viewY = viewLocation[1] - imageLocation[1];
        int viewX = viewLocation[0] - imageLocation[0];

        int top = 0;
        int left = 0;

        if (viewAspectRatio > imageAspectRatio)
        {
            int desiredImageHeight = (int) (imageWidth / viewAspectRatio);
            top = (int) ((imageHeight - desiredImageHeight) / 2f);
            imageHeight = desiredImageHeight;
        }
        else if (viewAspectRatio < imageAspectRatio)
        {
            int desiredImageWidth = (int) (imageHeight * viewAspectRatio);
            left = (int) ((imageWidth - desiredImageWidth) / 2f);
            imageWidth = desiredImageWidth;
        }

        final float scale = 1f * viewWidth / imageWidth;

        // The (1 - scale) / 2 terms offset the shrink around the view's centre pivot, so the box's
        // top-left corner lands on the source's top-left corner.
        return new Transform(viewX - left - imageWidth * (1f - scale) / 2f,
            viewY - top - imageHeight * (1f - scale) / 2f, scale, viewAspectRatio);
    }

    /**
     * Result of computeTransform; aspectRatio is the source view's width divided by its height.
     */
    private static class Transform
    {
        float translationX;

        float translationY;

        float scale;

        float aspectRatio;

        public Transform(float translationX, float translationY, float scale, float aspectRatio)
        {
            this.translationX = translationX;
            this.translationY = translationY;
            this.scale = scale;
            this.aspectRatio = aspectRatio;
        }
    }
}
