/*
 * Edit field that, once setAspectRatio gets a positive value, sizes itself as a box with that
 * width-to-height ratio, capped at a height resource, and shows its text in bold. A ratio of 0 or
 * less restores normal measuring and normal weight.
 */
package com.ralritec.app.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.ralritec.R;

public class PostEditText extends MentionAutoComlateView {
    private float aspectRatio;
    private float maxHeight;

    public PostEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is width divided by the ratio, and its spec reuses the width mode: width 1000 at
        // ratio 2 gives 500. A ratio of exactly 1 reuses the width spec as the height.
        if (aspectRatio > 0) {
            if (maxHeight == 0) {
                maxHeight = getResources().getDimension(R.dimen.post_background_max_height);
            }
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int newHeightMeasureSpec = widthMeasureSpec;
            int newWidthMeasureSpec = widthMeasureSpec;

            if (aspectRatio != 1.0f) {
                newHeightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width / aspectRatio), widthMode);
            }

            if (widthMode == MeasureSpec.AT_MOST) {
                newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(newHeightMeasureSpec), MeasureSpec.EXACTLY);
            }

            float height = MeasureSpec.getSize(newHeightMeasureSpec);
            // Past the cap, the height becomes the cap and the width follows the ratio: with a cap
            // of 400 and ratio 1, 1000 becomes 400 by 400.
            if (height > maxHeight) {
                newHeightMeasureSpec = MeasureSpec.makeMeasureSpec((int)maxHeight, MeasureSpec.getMode(newHeightMeasureSpec));
                newWidthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (maxHeight * aspectRatio), widthMode);
            }

            super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setAspectRatio(float value) {
        aspectRatio = value;
        setTypeface(null, aspectRatio > 0 ? Typeface.BOLD : Typeface.NORMAL);
        requestLayout();
    }
}
