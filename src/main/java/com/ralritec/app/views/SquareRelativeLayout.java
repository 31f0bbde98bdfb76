/*
 * Sets its height from the width it is offered, capped by maximumHeight when that is positive, and
 * passes the width spec through unchanged.
 */
package com.ralritec.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * RelativeLayout as tall as it is wide, but never taller than the maximum height when one is set.
 */
public class SquareRelativeLayout extends RelativeLayout {

    /**
     * 0 means no cap.
     */
    private int maximumHeight;

    public SquareRelativeLayout(Context context) {
        super(context);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMaximumHeight(int maximumHeight) {
        // Equal values skip requestLayout, so setting the same cap again costs no layout pass.
        if (this.maximumHeight != maximumHeight) {
            this.maximumHeight = maximumHeight;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the size part of the width spec is read, whatever its mode.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // For example, a width of 1080 with a cap of 600 gives a height of 600, and with a cap of
        // 0 it gives 1080.
        int height = maximumHeight > 0 ? Math.min(width, maximumHeight) : width;
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }
}
