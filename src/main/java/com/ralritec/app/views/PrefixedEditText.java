/*
 * Edit field that draws dimmed prefix and postfix strings beside the typed text and, when a fit
 * text is set, sizes itself to the wider of that text and the typed text. The affix widths are
 * added to the compound padding so the text area leaves room for them. onDraw paints the affixes
 * in those gaps and tints the background according to the missed-chars flag. Width work happens in
 * onMeasure only while dirty is set, and after the first measure requestLayout passes through only
 * when dirty, so setters and text changes must set dirty before asking for layout.
 */
package com.ralritec.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatEditText;

import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;

public class PrefixedEditText extends AppCompatEditText {
    private String prefix;
    private String postfix;
    private String fitText;
    private int prefixWidth = 0;
    private int postfixWidth = 0;
    private float fitTextWidth = 0;
    private float textWidth = 0;
    private float fitWidth = 0;
    private boolean dirty = true;
    private boolean measured = false;
    private TextPaint affixPaint;
    private boolean showMissedChars;

    public PrefixedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Used only to measure the affixes: null counts as empty, and an empty affix next to a
     * one-character fit text is measured as "|" so it still reserves some width.
     */
    private String displayTextOrCaret(String s) {
        if (s == null) {
            s = "";
        }
        if (fitText != null && fitText.length() == 1 && s.length() == 0) {
            s = "|";
        }
        return s;
    }

    /**
     * dirty must be set before requestLayout, because the override below drops the request once
     * the view is measured and not dirty.
     */
    private void markDirty() {
        dirty = true;
        requestLayout();
        super.invalidate();
    }

    @Override
    public boolean bringPointIntoView(int offset) {
        if (isFocused()) {
            Rect rect = new Rect();
            getLocalVisibleRect(rect);
            requestRectangleOnScreen(rect);
        }
        return false;
    }

    /**
     * Adding the prefix width shifts the text right, so the prefix drawn in onDraw does not
     * overlap it.
     */
    @Override
    public int getCompoundPaddingLeft() {
        return super.getCompoundPaddingLeft() + prefixWidth;
    }

    @Override
    public int getCompoundPaddingRight() {
        return super.getCompoundPaddingRight() + postfixWidth;
    }

    public String getFitText() {
        return fitText;
    }

    public String getPostfix() {
        return postfix;
    }

    public String getPrefix() {
        return prefix;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (affixPaint == null) {
            affixPaint = new TextPaint(getPaint());
            // An alpha of 120 out of 255 dims the affixes against the typed text.
            affixPaint.setAlpha(120);
        }
        if (prefix != null) {
            canvas.drawText(prefix, super.getCompoundPaddingLeft(), getBaseline(), affixPaint);
        }
        if (postfix != null) {
            // Right-aligns the postfix inside its reserved gap, ending at the base right padding.
            canvas.drawText(postfix, super.getMeasuredWidth() - super.getCompoundPaddingRight() - postfixWidth, getBaseline(), affixPaint);
        }
        if (showMissedChars) {
            getBackground().mutate().setColorFilter(getResources().getColor(R.color.error_color), PorterDuff.Mode.SRC_IN);
        } else {
            getBackground().mutate().setColorFilter(ColorUtils.resolveThemeColor(getContext(), R.attr.colorPrimaryAlternative), PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onMeasure(int width, int height) {
        // Widths are recomputed only when dirty. With fitText set, width is total padding plus the
        // wider of fitText and the current text, rounded up: padding 30+20 with widths 100.4 and
        // 80 gives 151. This measure already takes that width; the parent's spec still holds the
        // old one.
        if (dirty) {
            prefixWidth = (int) Math.ceil(getPaint().measureText(displayTextOrCaret(prefix)));
            postfixWidth = (int) Math.ceil(getPaint().measureText(displayTextOrCaret(postfix)));
            if (fitText == null) {
                // Requires layout params to be set, so the first measure must come after the view
                // has a parent.
                getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                fitTextWidth = getPaint().measureText(fitText);
                fitWidth = Math.max(fitTextWidth, textWidth);
                getLayoutParams().width = (int) Math.ceil(getTotalPaddingLeft() + fitWidth + getTotalPaddingRight());
                width = MeasureSpec.makeMeasureSpec(getLayoutParams().width, MeasureSpec.EXACTLY);
            }
            dirty = false;
        }
        super.onMeasure(width, height);
        measured = true;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        String newText = text.toString();
        textWidth = getPaint().measureText(newText);
        // Any edit clears the error tint, which shows from the next draw.
        showMissedChars = false;
        // Layout is requested only when the wider of text and fit text changes: with a fit text
        // 100 wide, typing up to width 80 needs none, but reaching 120 does.
        if (Math.max(textWidth, fitTextWidth) != fitWidth) {
            dirty = true;
            requestLayout();
        }
    }

    @Override
    public void requestLayout() {
        if (!measured || dirty) {
            super.requestLayout();
        }
    }

    /**
     * text must be non-null; input is then limited to its length and lowercased. Before the first
     * measure, dirty is already true from its initial value.
     */
    public void setFitText(String text) {
        fitText = text;
        setSingleLine();
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(text.length()), new LowerCaseFilter()});
        if (measured) {
            markDirty();
        }
    }

    public void setPostfix(String value) {
        postfix = value;
        if (measured) {
            markDirty();
        }
    }

    public void setPrefix(String value) {
        prefix = value;
        if (measured) {
            markDirty();
        }
    }

    public void setShowMissedChars(boolean value) {
        // Nothing here invalidates, so the tint changes on the next draw.
        showMissedChars = value;
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // The new size changes the text width, which feeds fitWidth on the next dirty measure.
        textWidth = getPaint().measureText(getText().toString());
        if (measured) {
            markDirty();
        }
    }

    /**
     * Returns null, which keeps the input unchanged, when the range has no uppercase letter.
     * Otherwise the whole range is lowercased, so "aB" becomes "ab", and spans are copied across
     * for Spanned input.
     */
    public static class LowerCaseFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (Character.isUpperCase(source.charAt(i))) {
                    char[] v = new char[end - start];
                    TextUtils.getChars(source, start, end, v, 0);
                    String s = new String(v).toLowerCase();
                    if (source instanceof Spanned) {
                        SpannableString spannableString = new SpannableString(s);
                        TextUtils.copySpansFrom((Spanned) source, start, end, null, spannableString, 0);
                        return spannableString;
                    } else {
                        return s;
                    }
                }
            }
            return null;
        }
    }
}
