package com.ralritec.app;

import com.ralritec.R;

/**
 * Attribute sets read by custom views through obtainStyledAttributes. A view reads each value by
 * its index in the array.
 */
public final class Styles {

    /**
     * 0 stroke width, 1 maximum, 2 minimum, 3 progress, 4 start progress.
     */
    public static final int[] CircleProgressBar = {
            R.attr.circleStrokeWidth,
            R.attr.circleMax,
            R.attr.circleMin,
            R.attr.circleProgress,
            R.attr.circleStartProgress
    };

    /**
     * 0 the level number's text size, 1 the title's text size, 2 the level label's text size.
     */
    public static final int[] LevelProgressBar = {
            R.attr.levelNumberTextSize,
            R.attr.levelTitleTextSize,
            R.attr.levelTextSize
    };

    /**
     * 0 minimum width, as for the framework's action menu items.
     */
    public static final int[] ActionMenuItemBadgeView = {
            android.R.attr.minWidth
    };

    private Styles() {
    }
}
