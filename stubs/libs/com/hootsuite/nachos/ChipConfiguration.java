// Stand-in for Nachos' ChipConfiguration: chip style values from the NachoTextView; -1 (or null) means not set.
package com.hootsuite.nachos;

import android.content.res.ColorStateList;

public class ChipConfiguration {

    private final int chipSpacing;
    private final ColorStateList chipBackground;
    private final int chipTextColor;
    private final int chipTextSize;
    private final int chipHeight;
    private final int chipVerticalSpacing;
    private final int maxAvailableWidth;

    public ChipConfiguration(int chipSpacing, ColorStateList chipBackground, int chipTextColor, int chipTextSize,
                             int chipHeight, int chipVerticalSpacing, int maxAvailableWidth) {
        this.chipSpacing = chipSpacing;
        this.chipBackground = chipBackground;
        this.chipTextColor = chipTextColor;
        this.chipTextSize = chipTextSize;
        this.chipHeight = chipHeight;
        this.chipVerticalSpacing = chipVerticalSpacing;
        this.maxAvailableWidth = maxAvailableWidth;
    }

    public int getChipSpacing() {
        return chipSpacing;
    }

    public ColorStateList getChipBackground() {
        return chipBackground;
    }

    public int getChipTextColor() {
        return chipTextColor;
    }

    public int getChipTextSize() {
        return chipTextSize;
    }

    public int getChipHeight() {
        return chipHeight;
    }

    public int getChipVerticalSpacing() {
        return chipVerticalSpacing;
    }

    public int getMaxAvailableWidth() {
        return maxAvailableWidth;
    }
}
