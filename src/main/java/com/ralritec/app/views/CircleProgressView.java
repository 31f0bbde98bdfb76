/*
 * Draws a circular progress ring: a full background circle as the track, with an arc on top from
 * startProgress to progress, scaled between min and max. The constructor reads stroke width and
 * values from the Styles.CircleProgressBar attributes and builds both paints. onMeasure fits a
 * square ring into the padded area and stores it in bounds and radius, which onDraw uses. The
 * setters for max, progress and start progress request a redraw.
 */
package com.ralritec.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ralritec.R;
import com.ralritec.app.Styles;
import com.ralritec.app.theme.ColorUtils;

public class CircleProgressView extends View {
    protected float max = 100;
    protected float progress;
    protected float min;
    protected float startProgress;
    protected Paint progressPaint;
    protected Paint backgroundPaint;
    /**
     * Square on the stroke's centre line, inset by half the stroke so the full stroke fits in the
     * view; only onMeasure fills it.
     */
    protected RectF bounds;
    protected float radius;
    private int strokeWidth = 50;
    /**
     * In degrees; 0 or less turns off the clamping in drawProgressArc.
     */
    private int edgeLimit;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0, 0);
        // Created after initAttributes and empty until onMeasure runs, so a draw before measuring
        // has nothing to draw into.
        bounds = new RectF();
    }

    public float getMax() {
        return this.max;
    }

    public float getMin() {
        return this.min;
    }

    public float getProgress() {
        return this.progress;
    }

    public float getStartProgress() {
        return this.startProgress;
    }

    public void setMax(float max) {
        this.max = max;
        this.invalidate();
    }

    public void setMin(float min) {
        this.min = min;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        this.invalidate();
    }

    public void setStartProgress(float progress) {
        this.startProgress = progress;
        this.invalidate();
    }

    /**
     * Maps values in [min, max] onto 0..360 degrees. Example: min 0, max 100, start 25, end 75
     * gives 90 and 270, drawn from canvas angle 0 with a 180 degree sweep.
     */
    protected void drawProgressArc(Canvas canvas, float startPercent, float endPercent, Paint paint) {
        // Equal values would give a zero sweep, so the draw is skipped.
        if(startPercent == endPercent) {
            return;
        }

        float degreesStart = (startPercent - min) * 360 / (max - min);
        float degreesEnd = (endPercent - min) * 360 / (max - min);

        // keep the arc end at least edgeLimit degrees away from the top of the circle
        if(edgeLimit > 0) {
            // Clamps the end into [edgeLimit, 360 - edgeLimit]; with edgeLimit 5, a full 360
            // becomes 355 and 0 becomes 5.
            degreesEnd = Math.max(Math.min(degreesEnd, 360 - edgeLimit), edgeLimit);
        }

        // Canvas angles start at 3 o'clock, so subtracting 90 puts value min at 12 o'clock;
        // useCenter false draws only the stroked arc.
        canvas.drawArc(bounds, degreesStart - 90, degreesEnd - degreesStart, false, paint);
    }

    protected void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        if(attrs != null) {
            // Each index is a position in the styleable array, and each field's current value is
            // the fallback when that attribute is absent.
            TypedArray a = context.obtainStyledAttributes(attrs, Styles.CircleProgressBar, defStyleAttr, defStyleRes);

            strokeWidth = a.getDimensionPixelSize(0, strokeWidth);
            min = a.getFloat(2, min);
            startProgress = a.getFloat(4, startProgress);
            max = a.getFloat(1, max);
            progress = a.getFloat(3, progress);

            // Returns the array for reuse, so it must come after all reads.
            a.recycle();
        }

        progressPaint = new Paint();
        // Set before the copy on the next lines, so the track and the arc share stroke width,
        // anti-aliasing and style.
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(ColorUtils.resolveThemeColor(getContext(), R.attr.colorPrimaryAlternative));

        backgroundPaint = new Paint(progressPaint);
        // Only the colour differs from the progress paint.
        backgroundPaint.setColor(ColorUtils.resolveThemeColor(getContext(), R.attr.colorPrimaryDarkAlternative));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The centre is bounds.left + radius, because bounds is a square of side 2 * radius.
        canvas.drawCircle(bounds.left + radius, bounds.top + radius, radius, backgroundPaint);
        drawProgressArc(canvas, startProgress, progress, progressPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Lets the base class settle the measured size; the ring is then fitted into it minus
        // padding.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int desiredWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int desiredHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

        int shortEdge = Math.min(desiredWidth, desiredHeight);

        // Half the stroke on each side keeps the stroke's outer edge inside the square.
        int paddingX = strokeWidth / 2;
        int paddingY = strokeWidth / 2;

        // Centres the square on the longer axis. Example: content 300x200 with stroke 50 gives
        // paddingX 75, paddingY 25, radius 75 and a 150-pixel bounds square.
        if(desiredWidth > desiredHeight) {
            paddingX += (desiredWidth - desiredHeight) / 2;

        } else {
            paddingY += (desiredHeight - desiredWidth) / 2;
        }

        paddingX += getPaddingLeft();
        paddingY += getPaddingTop();
        radius = (shortEdge - strokeWidth) / 2.0f;
        bounds.set(paddingX, paddingY, paddingX + shortEdge - strokeWidth, paddingY + shortEdge - strokeWidth);
    }

    public void setEdgeLimit(int v) {
        edgeLimit = v;
    }
}
