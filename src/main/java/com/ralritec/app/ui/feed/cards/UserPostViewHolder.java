/*
 * Feed card for a user post: vote and comment counts, an optional image, text whose size depends
 * on what else the post shows, and link attachments. bind first clears state a recycled holder may
 * still carry, then picks one of three modes: an uploaded image with default-sized text, a
 * background picture with centred text drawn over it, or plain enlarged text. layoutMedia then
 * rearranges RelativeLayout rules for that mode, and the text is set last with a five-line limit.
 * For background posts the image's layout changes feed back into text sizing through the shared
 * scale and backgroundSizing fields.
 */
package com.ralritec.app.ui.feed.cards;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.view.SimpleDraweeView;
import com.ralritec.R;
import com.ralritec.app.features.content.TextFormatter;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.common.widgets.LinkAttachments;
import com.ralritec.app.views.ExpandableTextView;
import com.ralritec.app.views.FeedTrackerRelativeLayout;
import com.ralritec.app.views.postBackground.DrawableBackground;
import com.ralritec.app.views.postBackground.ImageBackground;
import com.ralritec.app.views.postBackground.PostBackgroundHelper;
import app.bundle.StringUtils;
import com.ralritec.core.models.FeedItem;
import com.ralritec.core.models.PostBackground;
import com.ralritec.core.models.UserPost;

import java.util.Map;

/**
 * Holder for user posts
 */
public class UserPostViewHolder extends FeedItemViewHolder implements View.OnLayoutChangeListener {

    TextView commentsCount;
    TextView viewsCount;
    SimpleDraweeView postImage;
    ExpandableTextView postText;
    ViewGroup attachmentContainer;
    FeedTrackerRelativeLayout itemContainer;
    View fadeView;
    protected LinkAttachments attachmentHelper;
    /**
     * Multiplier from the sizing's measure width to the image's real width; it starts at 1 and
     * survives across binds, so a recycled holder uses the last measured value until its next
     * layout pass.
     */
    private float scale = 1;
    /**
     * Set only while the bound post is shown with a background; onLayoutChange does nothing while
     * it is null.
     */
    private PostBackgroundHelper.BackgroundTextSizing backgroundSizing;

    public UserPostViewHolder(View itemView, FeedActions listener, Map<String, Object> preloaded) {
        super(itemView, listener);
        postText = (ExpandableTextView) itemView.findViewById(R.id.post_text);
        postImage = (SimpleDraweeView) itemView.findViewById(R.id.user_post_image);
        commentsCount = (TextView) itemView.findViewById(R.id.user_post_comments_count);
        fadeView = itemView.findViewById(R.id.height_crop_fade_view);
        itemContainer = (FeedTrackerRelativeLayout) itemView.findViewById(R.id.item_container);
        attachmentContainer = (ViewGroup) itemView.findViewById(R.id.attachment_container);
        viewsCount = (TextView) itemView.findViewById(R.id.user_post_views);
        postImage.getHierarchy().setProgressBarImage(new ProgressBarDrawable());
        // A focus point of x 0.5, y 0 keeps the top centre of the image in view when it is
        // cropped.
        postImage.getHierarchy().setActualImageFocusPoint(new PointF(.5f, 0));
        if (attachmentContainer != null) {
            attachmentHelper = new LinkAttachments(attachmentContainer);
            attachmentHelper.setCardStyle(true);
            attachmentHelper.setPreloaded(preloaded);
        }
    }

    private void applyTextSizing() {
        // Horizontal padding, text size in pixels and width all come from the sizing, so they
        // follow its current scale.
        postText.setPadding(backgroundSizing.getHorizontalPadding(), 0, backgroundSizing.getHorizontalPadding(), 0);
        postText.setTextSize(TypedValue.COMPLEX_UNIT_PX, backgroundSizing.getTextSize());
        postText.setWidth(backgroundSizing.getWidth());
    }

    @Override
    public void bind(FeedItem feedItem) {
        super.bind(feedItem);
        UserPost userPost = feedItem.getUserPost();
        // The container takes the post's id, so each bound post gives it a different view id.
        itemContainer.setId(userPost.getId());
        voteHelper.setVotable(userPost);
        // A null message is passed to the attachments as an empty string.
        attachmentHelper.attach(userPost.getMessage() == null ? "" : userPost.getMessage());

        commentsCount.setText(StringUtils.formatCompact(userPost.getComments(), false));
        viewsCount.setText(StringUtils.formatCompact(userPost.getViewCount(), false));
        // Index 0 of the compound drawables is the left one, tinted with the theme icon colour;
        // the view must define that drawable or this call fails.
        viewsCount.getCompoundDrawables()[0].setColorFilter(
                ColorUtils.resolveThemeColor(viewsCount.getContext(), R.attr.iconColor), PorterDuff.Mode.SRC_IN);
        // Hidden on every bind so that only an image whose aspect gets capped during this bind
        // shows the fade.
        fadeView.setVisibility(View.GONE);

        // Clears the image a recycled holder may still show before this post's image or background
        // is loaded.
        postImage.setImageURI((String) null);

        boolean hasImage = false;
        if (!StringUtils.isBlank(userPost.getImageUrl())) {

            postImage.setVisibility(View.VISIBLE);
            // The starting ratio is width twice the height; the resizing listener can change it
            // once the image is loaded.
            postImage.setAspectRatio(2F);
            PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                    .setUri(Uri.parse(userPost.getImageUrl()))
                    .setOldController(postImage.getController())
                    .setAutoPlayAnimations(true);

            AbstractDraweeController controller = controllerBuilder.setControllerListener(new ResizingImageListener(postImage, false, false) {
                @Override
                public void onAspectCapped() {
                    fadeView.setVisibility(View.VISIBLE);
                }
            }).build();

            postImage.setController(controller);
            hasImage = true;
        }

        // Reset so a previous post's background does not leak into this one.
        backgroundSizing = null;
        boolean hasText = false;
        CharSequence text = null;
        if (userPost.getMessage() != null) {
            hasText = true;
            text = TextFormatter.format(itemView.getContext(), userPost.getMessage());
            String textString = text.toString();

            if (hasImage) {
                // Text next to an uploaded image never gets a background or enlargement.
                postText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PostBackgroundHelper.getDefaultTextSize());
            } else {
                if (userPost.getBackground() != null && PostBackgroundHelper.shouldAllowBackground(textString)) {
                    backgroundSizing = PostBackgroundHelper.getSizing(getContext(), textString);
                }

                int textSize;
                // The sizing is scaled by the last measured factor, for example a sizing measured
                // at 720 px on an image 1080 px wide gives a scale of 1.5.
                if (backgroundSizing != null) {
                    backgroundSizing.setScale(scale);
                    textSize = backgroundSizing.getTextSize();
                } else {
                    textSize = PostBackgroundHelper.getEnlargedTextSize(textString);
                }

                postText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        } else {
            postText.setText(null);
        }

        boolean hasBackground = backgroundSizing != null;
        if (hasBackground) {
            // Text and picture share the 1.8 aspect ratio so the text box covers the picture
            // exactly.
            postText.setAspectRatio(1.8f);
            postImage.setAspectRatio(1.8f);
            // Image layout changes rescale the text to the image's real width; the non-background
            // branch removes this listener again.
            postImage.addOnLayoutChangeListener(this);
            PostBackground background = item.getUserPost().getBackground();
            postText.setGravity(Gravity.CENTER);

            if (background instanceof DrawableBackground) {
                DrawableBackground bg = (DrawableBackground) background;
                postImage.setImageDrawable(bg.getDrawable());
            } else if (background instanceof ImageBackground) {
                postImage.setImageURI(((ImageBackground) background).getImageUrl());
            }

            if (background.getTextColor() != null) {
                // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
                postText.setTextColor(Color.parseColor(background.getTextColor()));
            } else {
                postText.setTextColor(ColorUtils.resolveThemeColor(getContext(), R.attr.textColorSecondary));
            }

            applyTextSizing();
        } else {
            // An aspect ratio of 0 is passed for posts without a background, in place of the 1.8
            // used above.
            postText.setAspectRatio(0);
            postImage.removeOnLayoutChangeListener(this);
            postText.setGravity(Gravity.START);
            postText.setTextColor(ColorUtils.resolveThemeColor(getContext(), R.attr.textColorSecondary));
            postText.setPadding(0, 0, 0, 0);
        }

        layoutMedia(hasImage, hasBackground);
        if (hasText) {
            // Set after the layout rules so the text is applied against the final size and
            // gravity.
            postText.setTextWithLineLimit(text, 5);
        }
    }

    private void layoutMedia(boolean hasImage, boolean hasBackground) {
        postImage.setVisibility(hasImage || hasBackground ? View.VISIBLE : View.GONE);

        int pictureBelow = R.id.post_text;
        int textBelow = R.id.feed_title;
        int textAfter = R.id.feed_avatar;
        // Left at Integer.MAX_VALUE, the image height is only capped for background posts.
        int imageHeight = Integer.MAX_VALUE;
        int imageTopMargin = 0;
        if (hasImage) {
            imageTopMargin = getContext().getResources().getDimensionPixelSize(R.dimen.post_image_vertical_margin);
        } else if (hasBackground) {
            // background posts draw the text over the picture, both placed under the avatar
            imageHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.post_background_max_height);
            // Putting both views below the avatar and dropping the right-of anchor lets the text
            // sit over the picture at full width.
            textBelow = R.id.feed_avatar;
            pictureBelow = R.id.feed_avatar;
            textAfter = 0;
        }

        postImage.setMaxHeight(imageHeight);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) postImage.getLayoutParams();
        layoutParams.topMargin = imageTopMargin;
        // For posts with an image or plain text the picture goes below the text; for background
        // posts it goes below the avatar.
        layoutParams.addRule(RelativeLayout.BELOW, pictureBelow);
        postImage.requestLayout();

        layoutParams = (RelativeLayout.LayoutParams) postText.getLayoutParams();
        layoutParams.addRule(RelativeLayout.BELOW, textBelow);
        // An anchor of 0 clears the rule, so background text is not pushed right of the avatar.
        layoutParams.addRule(RelativeLayout.RIGHT_OF, textAfter);
        // END_OF, the layout-direction-aware form of RIGHT_OF, is added only on API 17 and above.
        if (Build.VERSION.SDK_INT >= 17) {
            layoutParams.addRule(RelativeLayout.END_OF, textAfter);
        }
        postText.requestLayout();

        // With a picture shown, attachments span the card with a side margin instead of being
        // indented right of the avatar.
        boolean attachmentOverlay = hasImage || hasBackground;
        layoutParams = (RelativeLayout.LayoutParams) attachmentContainer.getLayoutParams();
        layoutParams.addRule(RelativeLayout.RIGHT_OF, attachmentOverlay ? 0 : R.id.feed_avatar);

        if (Build.VERSION.SDK_INT >= 17) {
            layoutParams.addRule(RelativeLayout.END_OF, attachmentOverlay ? 0 : R.id.feed_avatar);
        }

        layoutParams.leftMargin = attachmentOverlay ? getContext().getResources().getDimensionPixelSize(R.dimen.post_attachment_padding) : 0;

        boolean hasAttachments = attachmentHelper.hasAttachments();
        // The bottom margin is added only when the post has attachments, so an empty container
        // takes no extra space.
        layoutParams.bottomMargin = hasAttachments ? getContext().getResources().getDimensionPixelSize(R.dimen.post_image_vertical_margin) : 0;
        attachmentContainer.requestLayout();
    }

    @Override
    protected boolean enableVotes() {
        return true;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (backgroundSizing == null) {
            return;
        }

        // The new width is divided by the width the sizing was measured at; for example 1080 px
        // over a measure width of 720 gives scale 1.5, and the padding, text size and width are
        // then applied again.
        float targetWidth = (right - left) * 1.0F;
        scale = targetWidth / backgroundSizing.getMeasureWidth();
        backgroundSizing.setScale(scale);
        applyTextSizing();
    }
}
