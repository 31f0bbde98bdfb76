// Stand-in for MPAndroidChart's Range: the from/to span of one value in a stacked bar.
package com.github.mikephil.charting.highlight;

public final class Range {

    public float from;
    public float to;

    public Range(float from, float to) {
        this.from = from;
        this.to = to;
    }
}
