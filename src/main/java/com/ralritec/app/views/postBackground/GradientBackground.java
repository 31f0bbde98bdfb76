/*
 * A two-colour linear gradient background. The start colour, end colour and angle are plain fields
 * read from JSON. The angle picks a GradientDrawable orientation, and both the full drawable and
 * the thumbnail blend the two parsed colours along it. Only the thumbnail gets rounded corners.
 */
package com.ralritec.app.views.postBackground;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class GradientBackground extends DrawableBackground {

    private String startColor;

    private String endColor;

    private int angle;

    public GradientBackground() {
    }

    /**
     * Angles step counter-clockwise in 45-degree units from 0, which runs left to right. For
     * example, 90 runs bottom to top and 270 runs top to bottom.
     */
    private GradientDrawable.Orientation getOrientation() {
        switch (angle) {
            case 0:
                return GradientDrawable.Orientation.LEFT_RIGHT;
            case 45:
                return GradientDrawable.Orientation.BL_TR;
            case 90:
                return GradientDrawable.Orientation.BOTTOM_TOP;
            case 135:
                return GradientDrawable.Orientation.BR_TL;
            case 180:
                return GradientDrawable.Orientation.RIGHT_LEFT;
            case 225:
                return GradientDrawable.Orientation.TR_BL;
            case 270:
                return GradientDrawable.Orientation.TOP_BOTTOM;
            case 315:
                return GradientDrawable.Orientation.TL_BR;
            // Any angle not listed here, such as 30 or 360, gets the same diagonal as 45.
            default:
                return GradientDrawable.Orientation.BL_TR;
        }
    }

    @Override
    public Drawable createDrawable() {
        return new GradientDrawable(getOrientation(), new int[] { Color.parseColor(getStartColor()), Color.parseColor(getEndColor()) });
    }

    @Override
    public Drawable createThumb() {
        // This builds the same gradient as createDrawable, but as a separate instance, so the
        // corner radius does not change the full-size drawable.
        final GradientDrawable drawable = new GradientDrawable(getOrientation(), new int[] { Color.parseColor(getStartColor()), Color.parseColor(getEndColor()) });
        drawable.setCornerRadius(10f);
        return drawable;
    }

    public String getEndColor() {
		return endColor;
	}

    public String getStartColor() {
		return startColor;
	}


}
