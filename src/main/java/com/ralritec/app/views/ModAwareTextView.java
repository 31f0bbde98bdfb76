/*
 * Text view that, when its text holds TextChipSpan spans and is wider than its width limit, draws
 * a shortened copy containing "..." instead of the normal text. onTextChanged records whether chip
 * spans are present. onMeasure picks the limit and sets the ellipsized flag through
 * updateEllipsized, and onDraw then paints either the StaticLayout from buildEllipsizedLayout or
 * the default text. The flag, the last measured width and the cached layout are shared between
 * these calls, so a measure pass has to run before the shortened path can be chosen.
 */
package com.ralritec.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.text.Layout.Alignment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import com.ralritec.app.chips.TextChipSpan;

public class ModAwareTextView extends AppCompatTextView {
    /**
     * Cached shortened layout and the text it was built from; buildEllipsizedLayout rebuilds it
     * whenever either of its checks fails.
     */
    private StaticLayout ellipsizedLayout;
    /**
     * True when onDraw should draw ellipsizedLayout in place of the normal text.
     */
    private boolean ellipsized;
    private boolean hasModSpans;
    private float ellipsizedWidth;
    /**
     * Width from the last onMeasure; it stays 0 until the first measure, so updateEllipsized
     * cannot set the flag before then.
     */
    private int viewWidth;
    private CharSequence ellipsizedText;

    public ModAwareTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Uses the view's own paint, line spacing, font padding and alignment, so the shortened text
     * is laid out like the normal text.
     */
    private StaticLayout createLayout(CharSequence text, int width) {
        float multiply = getLineSpacingMultiplier();
        float add = getLineSpacingExtra();
        boolean includePad = getIncludeFontPadding();
        return new StaticLayout(text, getPaint(), width, getLayoutAlignment(), multiply, add, includePad);
    }

    // Inserts "..." near the end of the text and removes characters before it until the text fits
    private void buildEllipsizedLayout() {
        // Drops the cached layout when the current text is not the object it was built from, or
        // when its width differs from viewWidth.
        if (ellipsizedLayout != null && (ellipsizedText != getText() || ellipsizedLayout.getWidth() != viewWidth)) {
            ellipsizedLayout = null;
        }

        if (ellipsizedLayout == null) {
            SpannableStringBuilder builder = new SpannableStringBuilder(getText());
            // The ellipsis goes before the last 7 characters, so those stay visible: for
            // "abcdefghij" the index is 2 and the builder becomes "abc...defghij". Text of 7
            // characters or fewer gives -1, so "..." is prepended, and with 8 or fewer the loop
            // below never runs.
            int ellipsizeIndex = Math.max(builder.length() - 7 - 1, -1);
            builder.insert(ellipsizeIndex + 1, "...");
            ellipsizedWidth = getPaint().measureText(builder, 0, builder.length());
            // Stops at index 0, so the first character is never removed; whitespace just before
            // the ellipsis is removed even after the text fits.
            while (ellipsizeIndex > 0) {
                ellipsizedWidth = getPaint().measureText(builder, 0, builder.length());
                if (ellipsizedWidth > viewWidth || Character.isWhitespace(builder.charAt(ellipsizeIndex))) {
                    builder.delete(ellipsizeIndex, ellipsizeIndex + 1);
                } else {
                    break;
                }

                ellipsizeIndex--;
            }
            ellipsizedText = builder;
            // The layout width is the last width measured for the builder, rounded up.
            ellipsizedLayout = createLayout(ellipsizedText, (int)Math.ceil(ellipsizedWidth));
        }
    }

    /**
     * The whole text is measured as one line against the limit, so a zero limit, as before the
     * first measure, always clears the flag.
     */
    private void updateEllipsized(int sizeLimit) {
        if (sizeLimit <= 0 || !hasModSpans) {
            ellipsized = false;
        } else {
            ellipsized = getPaint().measureText(getText(), 0, length()) > sizeLimit;
        }
    }

    /**
     * Maps textAlignment, or only the horizontal gravity below API 17, to a Layout.Alignment:
     * start or left gives ALIGN_NORMAL, end or right gives ALIGN_OPPOSITE, center gives
     * ALIGN_CENTER, and anything else gives ALIGN_NORMAL.
     */
    private Alignment getLayoutAlignment() {
        Alignment alignment;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            switch (getTextAlignment()) {
                case TEXT_ALIGNMENT_GRAVITY:
                    switch (getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) {
                        case Gravity.START:
                            alignment = Alignment.ALIGN_NORMAL;
                            break;
                        case Gravity.END:
                            alignment = Alignment.ALIGN_OPPOSITE;
                            break;
                        case Gravity.LEFT:
                            alignment = Alignment.ALIGN_NORMAL;
                            break;
                        case Gravity.RIGHT:
                            alignment = Alignment.ALIGN_OPPOSITE;
                            break;
                        case Gravity.CENTER_HORIZONTAL:
                            alignment = Alignment.ALIGN_CENTER;
                            break;
                        default:
                            alignment = Alignment.ALIGN_NORMAL;
                            break;
                    }
                    break;
                case TEXT_ALIGNMENT_TEXT_END:
                    alignment = Alignment.ALIGN_OPPOSITE;
                    break;
                case TEXT_ALIGNMENT_CENTER:
                    alignment = Alignment.ALIGN_CENTER;
                    break;
                case TEXT_ALIGNMENT_TEXT_START:
                    alignment = Alignment.ALIGN_NORMAL;
                    break;
                default:
                    alignment = Alignment.ALIGN_NORMAL;
                    break;
            }
        } else {
            switch (getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) {
                case Gravity.START:
                    alignment = Alignment.ALIGN_NORMAL;
                    break;
                case Gravity.END:
                    alignment = Alignment.ALIGN_OPPOSITE;
                    break;
                case Gravity.LEFT:
                    alignment = Alignment.ALIGN_NORMAL;
                    break;
                case Gravity.RIGHT:
                    alignment = Alignment.ALIGN_OPPOSITE;
                    break;
                case Gravity.CENTER_HORIZONTAL:
                    alignment = Alignment.ALIGN_CENTER;
                    break;
                default:
                    alignment = Alignment.ALIGN_NORMAL;
                    break;
            }
        }
        return alignment;
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        super.layout(l, t, r, b);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (ellipsized) {
            buildEllipsizedLayout();
            // The layout draws with the shared text paint, so the paint first takes the color for
            // the current state.
            getPaint().setColor(getCurrentTextColor());
            ellipsizedLayout.draw(canvas);
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewWidth = getMeasuredWidth();
        // Fixed size means an exact width spec together with auto-size type 1. In that case the
        // spec width becomes the limit; otherwise getMaxWidth() is the limit.
        boolean isFixedSize = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY && TextViewCompat.getAutoSizeTextType(this) == 1;
        int sizeLimit = !isFixedSize ? getMaxWidth() : 0;
        if (isFixedSize || sizeLimit > 0) {
            if (hasModSpans) {
                updateEllipsized(sizeLimit > 0 ? sizeLimit : MeasureSpec.getSize(widthMeasureSpec));
                if (ellipsized) {
                    buildEllipsizedLayout();
                    // Shrinks the measured width to the first line of the shortened layout and
                    // keeps the height from super.onMeasure.
                    setMeasuredDimension((int) ellipsizedLayout.getLineWidth(0), getMeasuredHeight());
                }
            } else {
                ellipsized = false;
            }
        } else {
            ellipsized = false;
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (text instanceof Spanned) {
            // Chip spans anywhere in the new text enable shortening; the check below uses
            // viewWidth from the last measure.
            hasModSpans = ((Spanned)text).getSpans(0, text.length(), TextChipSpan.class).length > 0;
        } else {
            hasModSpans = false;
        }
        updateEllipsized(viewWidth);
    }
}
