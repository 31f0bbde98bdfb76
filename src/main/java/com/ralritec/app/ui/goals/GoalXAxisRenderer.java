/*
 * Draws x-axis labels and can highlight one of them as white text on a filled circle in the given
 * colour. drawLabels packs the label positions into x/y pairs, turns them into pixels and passes
 * each label to drawLabel together with its pair offset. drawLabel places the text by its bounds
 * and the anchor, and it compares that offset halved with highlightIndex. setHighlightIndex
 * changes the highlighted label, and the change shows only after the chart is redrawn.
 */
package com.ralritec.app.ui.goals;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class GoalXAxisRenderer extends XAxisRenderer {

    private int highlightColor;
    private int highlightRadius;

    /**
     * Reused for every label so measuring does not allocate on each draw.
     */
    private Rect textBounds = new Rect();
    private Paint.FontMetrics fontMetrics = new Paint.FontMetrics();

    /**
     * Index of the highlighted label; -1 means none.
     */
    private int highlightIndex = -1;

    public GoalXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans, int highlightColor, int highlightRadius) {
        super(viewPortHandler, xAxis, trans);

        this.highlightColor = highlightColor;
        this.highlightRadius = highlightRadius;
    }

    /**
     * originalIndex is an offset into the interleaved x/y array, so it is halved before it is
     * compared with highlightIndex.
     */
    private void drawLabel(Canvas c, String label, float originalX, float y, Paint paint, MPPointF anchor, int originalIndex) {

        float labelHeight = paint.getFontMetrics(fontMetrics);
        paint.getTextBounds(label, 0, label.length(), textBounds);

        // Calculate the offset, where everything else is drawn relative to
        float xOffset = 0 - textBounds.left;
        float yOffset = -fontMetrics.ascent + 0;

        Paint.Align originalAlign = paint.getTextAlign();
        paint.setTextAlign(Paint.Align.LEFT);

        // The anchor moves the text by a fraction of its size; with anchor x 0.5 and a 40 px wide
        // label, the text moves 20 px left and is centred on originalX.
        if (anchor.x != 0 || anchor.y != 0) {
            xOffset -= textBounds.width() * anchor.x;
            yOffset -= labelHeight * anchor.y;
        }

        float drawX = originalX + xOffset;
        float drawY = y + yOffset;

        if (highlightIndex != -1 && highlightIndex == (int) (originalIndex / 2)) {
            int originalColor = paint.getColor();
            paint.setColor(Color.WHITE);
            Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            backgroundPaint.setColor(highlightColor);
            // Centres the circle halfway between the given y and the text baseline.
            float centerY = y + (drawY - y) / 2;
            c.drawCircle(originalX, centerY, highlightRadius, backgroundPaint);

            c.drawText(label, drawX, drawY, paint);
            // Text alignment and colour are restored because the paint is the axis's shared label
            // paint.
            paint.setTextAlign(originalAlign);
            paint.setColor(originalColor);
        } else {
            c.drawText(label, drawX, drawY, paint);
            paint.setTextAlign(originalAlign);
        }
    }

    @Override
    protected void drawLabels(Canvas c, float fixedPosition, MPPointF anchor) {
        // Despite the name, this flag selects the centred entry positions used when labels sit
        // between grid lines.
        final boolean reversed = mXAxis.isCenterAxisLabelsEnabled();

        final int minIndex = 0;
        // Two floats per label (x, then an unused y), e.g. 7 entries need 14 floats, as
        // pointValuesToPixel expects pairs.
        final int maxIndex = mXAxis.mEntryCount * 2;

        float[] entries = new float[maxIndex];

        for (int i = minIndex; i < maxIndex; i += 2) {
            // only fill x values
            if (reversed) {
                entries[i] = mXAxis.mCenteredEntries[i / 2];
            } else {
                entries[i] = mXAxis.mEntries[i / 2];
            }
        }

        this.mTrans.pointValuesToPixel(entries);

        for (int i = minIndex; i < maxIndex; i += 2) {
            float x = entries[i];

            if (mViewPortHandler.isInBoundsX(x)) {
                ValueFormatter formatter = mXAxis.getValueFormatter();

                // The label text always comes from the plain entry values, even when centred
                // positions are used for x.
                String label = formatter.getAxisLabel(mXAxis.mEntries[i / 2], mXAxis);
                if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                    if (i == mXAxis.mEntryCount - 1 && mXAxis.mEntryCount > 1) {
                        // Move the last label a bit to the left to avoid it going off screen
                        float width = Utils.calcTextWidth(mAxisLabelPaint, label);

                        if (width > mViewPortHandler.offsetRight() * 2 && x + width > mViewPortHandler.getChartWidth()) {
                            x -= width / 2;
                        }
                    } else if (i == 0) {
                        // avoid clipping of the first label
                        float width = Utils.calcTextWidth(mAxisLabelPaint, label);
                        // Moves the first label right by half its width so it does not clip at the
                        // left edge.
                        x += width / 2;
                    }
                }

                drawLabel(c, label, x, fixedPosition, mAxisLabelPaint, anchor, i);
            }
        }
    }

    public void setHighlightIndex(int index) {
        this.highlightIndex = index;
    }
}
