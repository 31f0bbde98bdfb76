package com.ralritec.app.views;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;

import com.hootsuite.nachos.NachoTextView;
import com.hootsuite.nachos.chip.Chip;

/**
 * Chip input that takes part in back navigation: a back press first closes its suggestions, then
 * drops text typed but not yet turned into a chip, and only then lets the screen go back.
 */
public class BackAwareNachoTextView extends NachoTextView {

    public BackAwareNachoTextView(Context context) {
        super(context);
    }

    public BackAwareNachoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackAwareNachoTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns true when the back press was used up here.
     */
    public boolean onBackPressed() {
        if (isPopupShowing()) {
            dismissDropDown();
            return true;
        }
        return removeUnchippedText();
    }

    /**
     * Deletes the typed characters outside every chip, keeping the chips and their separators.
     */
    private boolean removeUnchippedText() {
        Editable text = getText();
        if (text == null || text.length() == 0) {
            return false;
        }

        boolean[] inChip = new boolean[text.length()];
        for (Chip chip : text.getSpans(0, text.length(), Chip.class)) {
            int start = text.getSpanStart(chip);
            int end = text.getSpanEnd(chip);
            for (int i = Math.max(start, 0); i < end && i < inChip.length; i++) {
                inChip[i] = true;
            }
        }

        boolean removed = false;
        // Whole runs are deleted from the end, so earlier indexes stay valid and each run is one
        // edit.
        int end = text.length();
        while (end > 0) {
            int start = end;
            while (start > 0 && isTyped(text, inChip, start - 1)) {
                start--;
            }
            if (start < end) {
                text.delete(start, end);
                removed = true;
                end = start;
            } else {
                end--;
            }
        }
        return removed;
    }

    private static boolean isTyped(Editable text, boolean[] inChip, int index) {
        char c = text.charAt(index);
        return !inChip[index] && !Character.isWhitespace(c) && !Character.isSpaceChar(c) && !Character.isISOControl(c);
    }
}
