// Stand-in for MPAndroidChart's XAxisRenderer: draws the x-axis labels, only the members this app calls.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class XAxisRenderer {

    protected ViewPortHandler mViewPortHandler;
    protected Transformer mTrans;
    protected XAxis mXAxis;
    protected Paint mAxisLabelPaint;

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        mViewPortHandler = viewPortHandler;
        mXAxis = xAxis;
        mTrans = trans;
        mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /** Draws the labels below the content area, or above it for a top axis. */
    public void renderAxisLabels(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled()) {
            return;
        }
        mAxisLabelPaint.setTextSize(mXAxis.getTextSize());
        mAxisLabelPaint.setColor(mXAxis.getTextColor());
        float offset = Utils.convertDpToPixel(4f);
        MPPointF anchor;
        float pos;
        // Only two placements here: BOTTOM_INSIDE is placed like BOTTOM and every other position
        // like TOP, with a fixed 4 dp instead of the axis y offset; the library keeps inside
        // labels within the content area, and this stub never rotates labels.
        if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM || mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM_INSIDE) {
            anchor = MPPointF.getInstance(0.5f, 0f);
            pos = mViewPortHandler.contentBottom() + offset;
        } else {
            anchor = MPPointF.getInstance(0.5f, 1f);
            pos = mViewPortHandler.contentTop() - offset;
        }
        drawLabels(c, pos, anchor);
        MPPointF.recycleInstance(anchor);
    }

    protected void drawLabels(Canvas c, float pos, MPPointF anchor) {
        boolean centered = mXAxis.isCenterAxisLabelsEnabled();
        float[] positions = new float[mXAxis.mEntryCount * 2];
        for (int i = 0; i < positions.length; i += 2) {
            positions[i] = centered ? mXAxis.mCenteredEntries[i / 2] : mXAxis.mEntries[i / 2];
        }
        mTrans.pointValuesToPixel(positions);
        Paint.FontMetrics metrics = mAxisLabelPaint.getFontMetrics();
        float labelHeight = metrics.descent - metrics.ascent;
        mAxisLabelPaint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < positions.length; i += 2) {
            float x = positions[i];
            if (!mViewPortHandler.isInBoundsX(x)) {
                continue;
            }
            String label = mXAxis.getValueFormatter().getAxisLabel(mXAxis.mEntries[i / 2], mXAxis);
            float width = Utils.calcTextWidth(mAxisLabelPaint, label);
            float drawX = x - width * anchor.x;
            float drawY = pos - metrics.ascent - labelHeight * anchor.y;
            c.drawText(label, drawX, drawY, mAxisLabelPaint);
        }
    }
}
