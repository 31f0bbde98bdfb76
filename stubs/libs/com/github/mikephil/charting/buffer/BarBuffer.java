// Stand-in for MPAndroidChart's BarBuffer: turns bar entries into left/top/right/bottom value rectangles, four floats per bar or stack part.
package com.github.mikephil.charting.buffer;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarBuffer {

    public final float[] buffer;
    protected int index = 0;
    protected float phaseX = 1f;
    protected float phaseY = 1f;
    protected float mBarWidth = 1f;
    protected boolean mInverted = false;

    public BarBuffer(int size) {
        buffer = new float[size];
    }

    public void setPhases(float phaseX, float phaseY) {
        this.phaseX = phaseX;
        this.phaseY = phaseY;
    }

    /** Kept for the renderer's calling order; one buffer serves one data set. */
    public void setDataSet(int index) {
    }

    public void setBarWidth(float barWidth) {
        mBarWidth = barWidth;
    }

    public void setInverted(boolean inverted) {
        mInverted = inverted;
    }

    /**
     * Gives the floats filled by the last feed; MPAndroidChart's buffer returns the whole array
     * length here.
     */
    public int size() {
        return index;
    }

    private void addBar(float left, float top, float right, float bottom) {
        // A bar that would overrun the array is dropped; MPAndroidChart's addBar writes it without
        // this check.
        if (index + 4 > buffer.length) {
            return;
        }
        buffer[index++] = left;
        buffer[index++] = top;
        buffer[index++] = right;
        buffer[index++] = bottom;
    }

    public void feed(IBarDataSet data) {
        index = 0;
        float size = data.getEntryCount() * phaseX;
        float barWidthHalf = mBarWidth / 2f;
        for (int i = 0; i < size; i++) {
            BarEntry e = data.getEntryForIndex(i);
            float x = e.getX();
            float left = x - barWidthHalf;
            float right = x + barWidthHalf;
            float[] vals = e.getYVals();
            if (vals == null) {
                float y = e.getY();
                float top = y >= 0 ? y : 0;
                float bottom = y <= 0 ? y : 0;
                if (mInverted) {
                    float swap = top;
                    top = bottom;
                    bottom = swap;
                }
                addBar(left, top * phaseY, right, bottom * phaseY);
            } else {
                float posY = 0f;
                float negY = -e.getNegativeSum();
                for (float value : vals) {
                    float y;
                    float yStart;
                    if (value == 0f && (posY == 0f || negY == 0f)) {
                        y = value;
                        yStart = y;
                    } else if (value >= 0f) {
                        y = posY;
                        yStart = posY + value;
                        posY = yStart;
                    } else {
                        y = negY;
                        yStart = negY + Math.abs(value);
                        negY += Math.abs(value);
                    }
                    float top = Math.max(y, yStart);
                    float bottom = Math.min(y, yStart);
                    if (mInverted) {
                        float swap = top;
                        top = bottom;
                        bottom = swap;
                    }
                    addBar(left, top * phaseY, right, bottom * phaseY);
                }
            }
        }
    }
}
