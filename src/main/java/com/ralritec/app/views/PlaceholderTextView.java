package com.ralritec.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.ralritec.R;

/**
 * A blank to fill in: an underlined slot that keeps the width of its placeholder text while it is
 * empty, without showing that text.
 */
public class PlaceholderTextView extends AppCompatTextView {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String placeholder;

    public PlaceholderTextView(Context context) {
        this(context, null);
    }

    public PlaceholderTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public PlaceholderTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int padding = getResources().getDimensionPixelSize(R.dimen.quiz_placeholder_item_padding);
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
    }

    /**
     * A null placeholder sizes the slot by its text alone.
     */
    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        requestLayout();
    }

    public String getPlaceholder() {
        return placeholder;
    }

    /**
     * Width the slot needs to show the given text with its padding, or 0 for no text.
     */
    public int measureTextWidth(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        return (int) Math.ceil(getPaint().measureText(text)) + getCompoundPaddingLeft() + getCompoundPaddingRight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (TextUtils.isEmpty(getText()) && placeholder != null
                && View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.EXACTLY) {
            int width = Math.max(measureTextWidth(placeholder), getSuggestedMinimumWidth());
            if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.AT_MOST) {
                width = Math.min(width, View.MeasureSpec.getSize(widthMeasureSpec));
            }
            setMeasuredDimension(width, getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The underline follows the text colour, so hover and error colours show on empty slots.
        linePaint.setColor(getCurrentTextColor());
        float y = getHeight() - linePaint.getStrokeWidth() / 2f;
        canvas.drawLine(getPaddingLeft() / 2f, y, getWidth() - getPaddingRight() / 2f, y, linePaint);
    }
}
