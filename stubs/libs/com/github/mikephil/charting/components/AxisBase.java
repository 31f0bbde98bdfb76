// Stand-in for MPAndroidChart's AxisBase: axis range, label positions and drawing flags, only the members this app calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {

    /** Label positions in values, filled by computeAxis. */
    public float[] mEntries = new float[0];
    public float[] mCenteredEntries = new float[0];
    public int mEntryCount;

    protected ValueFormatter mValueFormatter;
    protected boolean mDrawGridLines = true;
    protected boolean mDrawAxisLine = true;
    protected boolean mDrawLabels = true;
    protected boolean mCenterAxisLabels = false;
    protected float mGranularity = 1f;
    protected boolean mGranularityEnabled = false;
    protected int mLabelCount = 6;
    protected boolean mCustomAxisMax = false;
    public float mAxisMaximum = 0f;
    public float mAxisMinimum = 0f;

    public ValueFormatter getValueFormatter() {
        if (mValueFormatter == null) {
            // Without a set formatter the stub falls back to the bare base formatter;
            // MPAndroidChart falls back to its default axis formatter, which uses the axis's
            // decimal count.
            mValueFormatter = new ValueFormatter() {
            };
        }
        return mValueFormatter;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return mDrawLabels;
    }

    public boolean isCenterAxisLabelsEnabled() {
        return mCenterAxisLabels;
    }

    public void setGranularity(float granularity) {
        mGranularity = granularity;
        mGranularityEnabled = true;
    }

    public void setGranularityEnabled(boolean enabled) {
        mGranularityEnabled = enabled;
    }

    public void setLabelCount(int count) {
        mLabelCount = Math.max(2, Math.min(25, count));
    }

    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
    }

    /**
     * Sets the value range and spreads at most the label count of label positions over it, on
     * whole steps of the granularity when that is enabled.
     */
    public void calculate(float dataMin, float dataMax) {
        mAxisMinimum = dataMin;
        if (!mCustomAxisMax) {
            mAxisMaximum = dataMax;
        }
        float range = mAxisMaximum - mAxisMinimum;
        if (range <= 0f || mLabelCount <= 0) {
            mEntries = new float[]{mAxisMinimum};
        } else {
            // The step is not rounded: 0 to 7 with six labels gives steps of about 1.17;
            // MPAndroidChart's axis renderer rounds the interval to a significant digit.
            float step = range / mLabelCount;
            if (mGranularityEnabled && step < mGranularity) {
                step = mGranularity;
            }
            if (mGranularityEnabled) {
                step = (float) Math.ceil(step / mGranularity) * mGranularity;
            }
            float first = (float) Math.ceil(mAxisMinimum / step) * step;
            int count = 0;
            for (float v = first; v <= mAxisMaximum + 1e-4f; v += step) {
                count++;
            }
            mEntries = new float[count];
            for (int i = 0; i < count; i++) {
                mEntries[i] = first + i * step;
            }
        }
        mEntryCount = mEntries.length;
        mCenteredEntries = new float[mEntryCount];
        for (int i = 0; i < mEntryCount; i++) {
            float next = i + 1 < mEntryCount ? mEntries[i + 1] : mEntries[i] + 1f;
            mCenteredEntries[i] = (mEntries[i] + next) / 2f;
        }
    }
}
