package com.ralritec.app.ui.goals;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import d.c.a.a.c.h_2;
import d.c.a.a.e.c_2;
import d.c.a.a.j.l;
import d.c.a.a.k.e_2;
import d.c.a.a.k.g_2;
import d.c.a.a.k.i_2;
import d.c.a.a.k.j_2;

/**
 * Draws the x-axis labels. The label of the highlighted bar gets a filled circle behind it and
 * white text.
 */
public class GoalXAxisRenderer extends l {

    private int highlightColor;
    private int highlightRadius;

    private Rect textBounds = new Rect();
    private Paint.FontMetrics fontMetrics = new Paint.FontMetrics();

    /**
     * -1 means no label is highlighted.
     */
    private int highlightIndex = -1;

    public GoalXAxisRenderer(j_2 viewPortHandler, h_2 xAxis, g_2 trans, int highlightColor, int highlightRadius) {
        super(viewPortHandler, xAxis, trans);

        this.highlightColor = highlightColor;
        this.highlightRadius = highlightRadius;
    }

    private void drawLabel(Canvas c, String label, float originalX, float y, Paint paint, e_2 anchor, int originalIndex) {

        float labelHeight = paint.getFontMetrics(fontMetrics);
        paint.getTextBounds(label, 0, label.length(), textBounds);

        // Calculate the offset, where everything else is drawn relative to
        float xOffset = 0 - textBounds.left;
        float yOffset = -fontMetrics.ascent + 0;

        Paint.Align originalAlign = paint.getTextAlign();
        // The alignment is forced to LEFT because the offsets below are computed from the left
        // edge. Both branches restore the original alignment.
        paint.setTextAlign(Paint.Align.LEFT);

        if (anchor.c != 0 || anchor.d_4 != 0) {
            xOffset -= textBounds.width() * anchor.c;
            yOffset -= labelHeight * anchor.d_4;
        }

        float drawX = originalX + xOffset;
        float drawY = y + yOffset;

        // originalIndex points into the interleaved x/y array, so halving it gives the label
        // index. For example, 6 gives label 3.
        if (highlightIndex != -1 && highlightIndex == (int) (originalIndex / 2)) {
            int originalColor = paint.getColor();
            paint.setColor(Color.WHITE);
            Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            backgroundPaint.setColor(highlightColor);
            // The circle is centred halfway between the given y and the text baseline.
            float centerY = y + (drawY - y) / 2;
            c.drawCircle(originalX, centerY, highlightRadius, backgroundPaint);

            c.drawText(label, drawX, drawY, paint);
            paint.setTextAlign(originalAlign);
            // The paint colour is restored so that the following labels are not drawn white.
            paint.setColor(originalColor);
        } else {
            c.drawText(label, drawX, drawY, paint);
            paint.setTextAlign(originalAlign);
        }
    }

    @Override
    protected void g(Canvas c, float fixedPosition, e_2 anchor) {
        final boolean reversed = h.w();

        final int minIndex = 0;
        final int maxIndex = h.n * 2;

        // Holds x/y pairs. Only the x slots are filled; the y slots stay 0 through the transform.
        float[] entries = new float[maxIndex];

        for (int i = minIndex; i < maxIndex; i += 2) {
            // only fill x values
            if (reversed) {
                entries[i] = h.m[i / 2];
            } else {
                entries[i] = h.l[i / 2];
            }
        }

        this.c.e(entries);

        for (int i = minIndex; i < maxIndex; i += 2) {
            float x = entries[i];

            if (a_4.C(x)) {
                c_2 formatter = h.v();

                String label = formatter.e(h.l[i / 2], h);
                if (h.Q()) {
                    if (i == h.n - 1 && h.n > 1) {
                        // Move the last label a bit to the left to avoid it going off screen
                        float width = i_2.d(e, label);

                        if (width > a_4.H() * 2 && x + width > a_4.m()) {
                            x -= width / 2;
                        }
                    } else if (i == 0) {
                        // avoid clipping of the first label
                        float width = i_2.d(e, label);
                        x += width / 2;
                    }
                }

                drawLabel(c, label, x, fixedPosition, e, anchor, i);
            }
        }
    }

    public void setHighlightIndex(int index) {
        this.highlightIndex = index;
    }
}
