package com.ralritec.app.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Avatar placeholder: the initials in white, centred on a solid background colour that fills the
 * bounds. Rounding is left to the view that shows it.
 */
public class AvatarDrawable extends Drawable {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    private String initials;

    public AvatarDrawable() {
        this("", 0xFF777777);
    }

    public AvatarDrawable(String initials, int color) {
        this.initials = initials;
        backgroundPaint.setColor(color);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setInitials(String initials) {
        this.initials = initials;
        invalidateSelf();
    }

    public void setColor(int color) {
        backgroundPaint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawRect(bounds, backgroundPaint);

        if (initials == null || initials.isEmpty()) {
            return;
        }

        // Two letters take 40% of the shorter side, one letter a bit more.
        int size = Math.min(bounds.width(), bounds.height());
        textPaint.setTextSize(size * (initials.length() > 1 ? 0.4f : 0.5f));
        textPaint.getTextBounds(initials, 0, initials.length(), textBounds);
        // The baseline is lowered by half the glyph height so the letters sit in the middle.
        canvas.drawText(initials, bounds.exactCenterX(), bounds.exactCenterY() - textBounds.exactCenterY(), textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        backgroundPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        backgroundPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
