// Stand-in for MPAndroidChart's BarEntry: a bar with one value, or a stack of values whose negatives grow downward, only the members this app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.highlight.Range;

public class BarEntry extends Entry {

    private float[] yVals;
    private Range[] ranges;
    private float negativeSum;
    private float positiveSum;

    public BarEntry(float x, float y, Object data) {
        super(x, y, data);
    }

    public BarEntry(float x, float[] vals) {
        super(x, sum(vals));
        this.yVals = vals;
        for (float value : vals) {
            if (value <= 0f) {
                negativeSum += Math.abs(value);
            } else {
                positiveSum += value;
            }
        }
        // Each part's range is in value units: negatives stack down from 0, positives up from 0.
        float negRemain = -negativeSum;
        float posRemain = 0f;
        ranges = new Range[vals.length];
        for (int i = 0; i < vals.length; i++) {
            float value = vals[i];
            if (value < 0f) {
                ranges[i] = new Range(negRemain, negRemain - value);
                negRemain -= value;
            } else {
                ranges[i] = new Range(posRemain, posRemain + value);
                posRemain += value;
            }
        }
    }

    private static float sum(float[] vals) {
        float sum = 0f;
        for (float value : vals) {
            sum += value;
        }
        return sum;
    }

    public float[] getYVals() {
        return yVals;
    }

    public boolean isStacked() {
        return yVals != null;
    }

    public Range[] getRanges() {
        return ranges;
    }

    public float getNegativeSum() {
        return negativeSum;
    }

    public float getPositiveSum() {
        return positiveSum;
    }
}
