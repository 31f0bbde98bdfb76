// Stand-in for Nachos' ChipSpan: the default chip, its text drawn on a rounded grey background in place of the token.
package com.hootsuite.nachos.chip;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

public class ChipSpan extends ReplacementSpan implements Chip {

    private static final int[] PRESSED = {android.R.attr.state_pressed};

    private final CharSequence text;
    private final Object data;
    private boolean pressed;

    public ChipSpan(CharSequence text, Object data) {
        this.text = text;
        this.data = data;
    }

    @Override
    public CharSequence getText() {
        return text;
    }

    @Override
    public Object getData() {
        return data;
    }

    @Override
    public void setState(int[] stateSet) {
        pressed = false;
        if (stateSet != null) {
            for (int state : stateSet) {
                pressed |= state == PRESSED[0];
            }
        }
    }

    private float padding(Paint paint) {
        return paint.getTextSize() / 2f;
    }

    @Override
    public int getSize(Paint paint, CharSequence source, int start, int end, Paint.FontMetricsInt fm) {
        return (int) (paint.measureText(text.toString()) + padding(paint) * 3f);
    }

    @Override
    public void draw(Canvas canvas, CharSequence source, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        int color = paint.getColor();
        float pad = padding(paint);
        float width = paint.measureText(text.toString()) + pad * 2f;
        RectF rect = new RectF(x + pad / 2f, top, x + pad / 2f + width, bottom);
        // Fixed greys here, whereas Nachos' ChipSpan takes its background from the chip
        // configuration's colour list for the chip's state.
        paint.setColor(pressed ? Color.rgb(189, 189, 189) : Color.rgb(224, 224, 224));
        canvas.drawRoundRect(rect, rect.height() / 2f, rect.height() / 2f, paint);
        paint.setColor(color);
        canvas.drawText(text, 0, text.length(), rect.left + pad, y, paint);
    }
}
