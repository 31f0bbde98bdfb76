/*
 * Draws a run of text as a filled rectangular chip inside a line of styled text, in place of the
 * characters it covers. The text layout calls getSize first, which derives the chip height and a
 * halved text size from the paint's current text size, enlarges the line's font metrics so the
 * chip fits, and measures and caches the width. draw then reuses those values to paint the
 * background and a centered label. The margin setters drop the cached width so the next getSize
 * measures again.
 */
package com.ralritec.app.features.content;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import androidx.core.content.ContextCompat;

import com.ralritec.R;

public class ChipSpan
        extends ReplacementSpan
{
    private CharSequence text;
    private String label;

    private int textColor;
    private float scaledTextSize;
    private ColorStateList background;
    private ColorStateList defaultBackground;
    private int[] stateSet = new int[0];

    private int leftMargin;
    private int rightMargin;
    private int verticalPadding = 0;
    private int edgePadding;

    /**
     * -1 means not yet measured; getSize assigns chipHeight and measureChipWidth assigns
     * chipWidth, and computeTotalWidth returns -1 until then.
     */
    private int chipHeight = -1;
    private int chipWidth = -1;
    private int textWidth = -1;

    /**
     * Width returned by getSize, reused until the scaled text size changes or invalidateSize
     * resets it to -1.
     */
    private int cachedWidth = -1;
    private float lastTextSize = -1;

    public ChipSpan(Context context, CharSequence text) {
        this.text = text;
        this.label = text.toString();
        this.defaultBackground = ContextCompat.getColorStateList(context, R.color.chip_material_background);
        this.background = this.defaultBackground;
        this.textColor = ContextCompat.getColor(context, R.color.chip_default_text_color);

        Resources resources = context.getResources();
        // Initial value only: getSize overwrites edgePadding with half the chip height on each
        // call.
        edgePadding = resources.getDimensionPixelSize(R.dimen.chip_default_padding_edge) / 2;
        leftMargin = resources.getDimensionPixelSize(R.dimen.chip_default_left_margin);
        rightMargin = resources.getDimensionPixelSize(R.dimen.chip_default_right_margin);
    }

    /**
     * Grows the line metrics so a chip of chipHeight is centered on the text, e.g. chipHeight 32
     * with ascent -18 and descent 5 gives fontHeight 23 and centerPadding 4, so top -20 becomes
     * -24 and bottom 6 becomes 10, then each side moves out by half of verticalPadding.
     */
    private void expandFontMetrics(Paint paint, Paint.FontMetricsInt metrics) {
        if (chipHeight != -1) {
            paint.getFontMetricsInt(metrics);

            final int fontHeight = metrics.descent - metrics.ascent;
            final int halfPadding = verticalPadding / 2;
            final int centerPadding = (chipHeight - fontHeight) / 2;

            int top = metrics.top;
            int bottom = metrics.bottom;
            // min and max keep the original extent when the font is already taller than the chip
            // and centerPadding is negative.
            top = Math.min(top, top - centerPadding);
            bottom = Math.max(bottom, bottom + centerPadding);

            top -= halfPadding;
            bottom += halfPadding;

            metrics.ascent = top;
            metrics.descent = bottom;
            metrics.top = top;
            metrics.bottom = bottom;
        }
    }

    /**
     * Width is edgePadding on each side of the label's bounds, e.g. edgePadding 16 and bounds
     * width 30 give 62; margins are added afterward by computeTotalWidth.
     */
    private int measureChipWidth(Paint paint) {
        int width = edgePadding;
        int verticalPad = edgePadding;

        final Rect bounds = new Rect();
        paint.getTextBounds(label, 0, label.length(), bounds);

        int textWidth = bounds.width();
        width = width + verticalPad + textWidth;
        chipWidth = width;

        // Short labels are widened to 1.8 times the chip height, e.g. height 32 gives a minimum of
        // 57.
        if (chipWidth < chipHeight * 1.8f) {
            chipWidth = (int)((float)chipHeight * 1.8f);
        }
        this.textWidth = textWidth;
        return computeTotalWidth();
    }

    private int resolveHeight(int top, int bottom) {
        return (chipHeight == -1) ? (bottom - top) : chipHeight;
    }

    private void drawBackground(Canvas canvas, float left, int top, int bottom, Paint paint) {
        // Picks the color for stateSet, falling back to the list's default color; the paint is
        // then set to the text color for drawLabel.
        paint.setColor(background.getColorForState(stateSet, background.getDefaultColor()));
        resolveHeight(top, bottom);

        RectF bounds = new RectF(left, top, left + chipWidth, bottom);
        canvas.drawRect(bounds, paint);
        paint.setColor(textColor);
    }

    private void drawLabel(Canvas canvas, float left, int top, int bottom, Paint paint, CharSequence text) {
        int height = resolveHeight(top, bottom);

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Centers the text vertically in the chip, e.g. height 32 with top -20 and bottom 6 gives
        // (20 - 6) / 2 + 16 = 23 below the chip top.
        float baseline = -fontMetrics.top + -fontMetrics.bottom;
        baseline = (baseline / 2) + (height / 2);
        // Centers the measured label width within chipWidth; both halves use integer division.
        final float textX = left + (chipWidth - textWidth) / 2;

        canvas.drawText(text, 0, text.length(), textX, top + baseline, paint);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // draw relies on getSize having run first, since scaledTextSize and chipHeight are only
        // assigned there.
        paint.setTextSize(scaledTextSize);
        float left = leftMargin + x;

        if (chipHeight != -1) {
            // Centers the chip within the line, e.g. a 40 px line and a 32 px chip move the top
            // down by 20 - 16 = 4.
            int offsetY = (bottom - top) / 2;
            offsetY = offsetY - chipHeight / 2;
            top += offsetY;
            bottom = top + chipHeight;
        }

        drawBackground(canvas, left, top, bottom, paint);
        drawLabel(canvas, left, top, bottom, paint, this.label);
    }

    public int computeTotalWidth() {
        if (chipWidth == -1) {
            return -1;
        }
        return chipWidth + leftMargin + rightMargin;
    }

    public void invalidateSize() {
        cachedWidth = -1;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt metrics) {
        boolean expand = metrics != null;
        // Sizes derive from the incoming text size, e.g. 40 gives chipHeight 32, edgePadding 16
        // and a label size of 20.
        chipHeight = (int)(paint.getTextSize() * 0.8f);
        edgePadding = chipHeight / 2;

        // The paint is left at the halved size, so the metrics and width measured below use the
        // label's size.
        paint.setTextSize(scaledTextSize = paint.getTextSize() * 0.5f);
        if (expand) {
            expandFontMetrics(paint, metrics);
        }
        if (paint.getTextSize() != lastTextSize) {
            cachedWidth = -1;
        }
        // Width is measured only when the layout passes metrics; with null metrics and nothing
        // cached the call returns -1.
        if (cachedWidth == -1 && expand) {
            cachedWidth = measureChipWidth(paint);
            lastTextSize = paint.getTextSize();
        }
        return cachedWidth;
    }

    public void setBackground(ColorStateList value) {
        // Passing null restores the background read from resources in the constructor.
        this.background = (value == null) ? defaultBackground : value;
    }

    public void setLeftMargin(int value) {
        this.leftMargin = value;
        invalidateSize();
    }

    public void setRightMargin(int value) {
        this.rightMargin = value;
        invalidateSize();
    }

    public void setTextColor(int value) {
        this.textColor = value;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
