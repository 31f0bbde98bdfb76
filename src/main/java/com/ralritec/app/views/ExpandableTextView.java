/*
 * Shows text cut to a line limit and ending in a colored expand label, or, when an aspect ratio is
 * set, sizes itself to that ratio in bold with no line limit. setTextWithLineLimit stores the
 * limit and text. After each layout, onLayout rewrites over-long text into a shortened,
 * TextFormatter-formatted string with the label colored by a span. onMeasure only changes sizing
 * in ratio mode.
 */
package com.ralritec.app.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatTextView;

import com.ralritec.R;
import com.ralritec.app.features.content.TextFormatter;
import com.ralritec.app.theme.ColorUtils;

public class ExpandableTextView extends AppCompatTextView {
    /**
     * The spaced form used by onLayout is rebuilt only in setTextWithLineLimit, so change this
     * before calling it.
     */
    private String expandText = getContext().getString(R.string.continue_reading);
    /**
     * Zero means unset, and onLayout then resolves the theme color, so passing 0 to
     * setExpandTextColorInt also gives the theme color.
     */
    private int expandTextColor;
    /**
     * Integer.MAX_VALUE means no limit, so the line-count check in onLayout never truncates.
     */
    private int maxLines = Integer.MAX_VALUE;
    /**
     * Zero keeps normal text mode; any value above 0 switches onMeasure to ratio sizing and turns
     * off truncation.
     */
    private float aspectRatio;
    private float maxHeight;
    private String spacedExpandLabel;

    public ExpandableTextView(Context context,
                              AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextWithLineLimit(CharSequence text, int maxLines) {
        spacedExpandLabel = "  " + expandText;
        if (aspectRatio == 0) {  // the line limit only applies without an aspect ratio
            // Skips setMaxLines when the limit is unchanged.
            if (this.maxLines != maxLines) {
                this.maxLines = maxLines;
                setMaxLines(maxLines);
            }
        }
        setText(text);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (aspectRatio > 0) return;  // no expand label in aspect ratio mode

        if (getLayout() == null) return;

        if (getLineCount() <= maxLines) return;

        // Index just past the last character visible on the last allowed line.
        int lineEndIndex = getLayout().getLineVisibleEnd(maxLines - 1);
        String text = getText().subSequence(0, lineEndIndex).toString();
        setText(text, BufferType.SPANNABLE);

        // Example: lineEndIndex 100 and a 10-character label (12 with its two spaces) gives
        // cutIndex 100 - 12 - 3 - 4 = 81, where 3 is the "..." prefix.
        int lastNewline = text.lastIndexOf('\n');
        // leave room for the ellipsis and the expand label
        int cutIndex = lineEndIndex - spacedExpandLabel.length() - 3 - 4;

        if (getText().length() <= cutIndex) {  // too short to need the label
            return;
        }

        boolean isSubstring = false;
        // A newline after cutIndex gives a cleaner break: cut just after it and append the bare
        // label without an ellipsis.
        if (lastNewline != -1 && lastNewline > cutIndex) {
            cutIndex = lastNewline + 1;
        } else {
            isSubstring = true;
        }
        // A label longer than the visible text drives cutIndex negative, so it falls back to the
        // whole visible line end.
        if (cutIndex < 0) {
            cutIndex = getLayout().getLineVisibleEnd(this.maxLines - 1);
        }
        if (expandTextColor == 0) {
            expandTextColor = ColorUtils.resolveThemeColor(getContext(), R.attr.textColorPrimaryColoredDark);
        }
        String textToAdd = isSubstring ? "..." + spacedExpandLabel : expandText;

        String finalText = getText().subSequence(0, cutIndex) + textToAdd;
        // The label index is taken from the unformatted string and then used for the span on the
        // formatted text.
        int labelStart = finalText.indexOf(expandText);

        SpannableString spannableString = new SpannableString(TextFormatter.formatContent(getContext(), finalText));

        spannableString.setSpan(new ForegroundColorSpan(expandTextColor), labelStart, labelStart + expandText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(spannableString, BufferType.SPANNABLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio > 0) {
            if (maxHeight == 0) {
                maxHeight = getResources().getDimension(R.dimen.post_background_max_height);
            }
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int mode = MeasureSpec.getMode(widthMeasureSpec);

            // Example: width 1080 and ratio 0.75 give height 1440, in the width spec's mode.
            if (aspectRatio != 1f) {
                int height = (int) (width / aspectRatio);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, mode);
            } else {
                // a ratio of 1 reuses the width spec as height
                heightMeasureSpec = widthMeasureSpec;
            }

            // AT_MOST becomes EXACTLY so the view takes the full ratio height instead of shrinking
            // to its text.
            if (mode == MeasureSpec.AT_MOST) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                        MeasureSpec.getSize(heightMeasureSpec),
                        MeasureSpec.EXACTLY
                );
            }
            float minimumAspectRatioHeightCap = MeasureSpec.getSize(heightMeasureSpec);

            // Continuing the example with maxHeight 1000: height becomes 1000 and width 1000 *
            // 0.75 = 750, keeping the ratio.
            if (minimumAspectRatioHeightCap > maxHeight) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) maxHeight, MeasureSpec.getMode(heightMeasureSpec));
                //cap width to keep the ratio
                widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (maxHeight * aspectRatio), mode);
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;

        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        // Setting the ratio back to 0 leaves maxLines at Integer.MAX_VALUE until the next
        // setTextWithLineLimit call applies a limit again.
        if (aspectRatio > 0){
            // no line limit in aspect ratio mode
            setMaxLines(Integer.MAX_VALUE);
            maxLines = Integer.MAX_VALUE;
        }
        setTypeface(null, aspectRatio > 0 ? Typeface.BOLD : Typeface.NORMAL);
        invalidate();
    }

    public void setExpandText(String expandText) {
        this.expandText = expandText;
    }

    public void setExpandTextColorInt(int color) {
        expandTextColor = color;
    }

    public void setExpandText(@StringRes int expandText) {
        this.expandText = getResources().getString(expandText);
    }

}
