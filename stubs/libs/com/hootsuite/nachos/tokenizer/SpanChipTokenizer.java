// Stand-in for Nachos' SpanChipTokenizer: a chip is its token text wrapped in separators and covered by the chip span,
// so the text of the view still holds every chip's text.
package com.hootsuite.nachos.tokenizer;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Pair;

import com.hootsuite.nachos.ChipConfiguration;
import com.hootsuite.nachos.chip.Chip;
import com.hootsuite.nachos.chip.ChipCreator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class SpanChipTokenizer<C extends Chip> implements ChipTokenizer {

    /** Marks both ends of a chip's text. */
    public static final char CHIP_SPAN_SEPARATOR = '\u001F';
    /** Put before a chip so that autocorrect does not join it to the text before. */
    public static final char AUTOCORRECT_SEPARATOR = '\u200B';

    private final Context mContext;
    private final ChipCreator<C> mChipCreator;
    private final Class<C> mChipClass;
    private ChipConfiguration mChipConfiguration;

    public SpanChipTokenizer(Context context, ChipCreator<C> chipCreator, Class<C> chipClass) {
        mContext = context;
        mChipCreator = chipCreator;
        mChipClass = chipClass;
    }

    @Override
    public void applyConfiguration(Editable text, ChipConfiguration chipConfiguration) {
        mChipConfiguration = chipConfiguration;
        for (C chip : text.getSpans(0, text.length(), mChipClass)) {
            int start = text.getSpanStart(chip);
            int end = text.getSpanEnd(chip);
            text.removeSpan(chip);
            mChipCreator.configureChip(chip, chipConfiguration);
            text.setSpan(chip, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;
        while (i > 0 && text.charAt(i - 1) != CHIP_SPAN_SEPARATOR) {
            i--;
        }
        while (i < cursor && Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        return i;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        int i = cursor;
        int len = text.length();
        while (i < len) {
            if (text.charAt(i) == CHIP_SPAN_SEPARATOR) {
                // The separator is preceded by the autocorrect separator of the next chip.
                return i - 1;
            }
            i++;
        }
        return len;
    }

    /** The runs of typed text between chips, last first, without surrounding whitespace. */
    @Override
    public List<Pair<Integer, Integer>> findAllTokens(CharSequence text) {
        List<Pair<Integer, Integer>> tokens = new ArrayList<>();
        boolean insideChip = false;
        for (int index = text.length() - 1; index >= 0; index--) {
            char c = text.charAt(index);
            if (c == CHIP_SPAN_SEPARATOR) {
                insideChip = !insideChip;
                continue;
            }
            if (!insideChip && !Character.isWhitespace(c) && c != AUTOCORRECT_SEPARATOR) {
                int tokenStart = findTokenStart(text, index);
                int tokenEnd = findTokenEnd(text, index);
                while (tokenEnd > tokenStart && (Character.isWhitespace(text.charAt(tokenEnd - 1))
                        || text.charAt(tokenEnd - 1) == AUTOCORRECT_SEPARATOR)) {
                    tokenEnd--;
                }
                if (tokenEnd - tokenStart >= 1) {
                    tokens.add(new Pair<>(tokenStart, tokenEnd));
                    index = tokenStart;
                }
            }
        }
        return tokens;
    }

    @Override
    public CharSequence terminateToken(CharSequence text, Object data) {
        C chip = mChipCreator.createChip(mContext, text.toString().trim(), data);
        if (mChipConfiguration != null) {
            mChipCreator.configureChip(chip, mChipConfiguration);
        }
        String chipText = AUTOCORRECT_SEPARATOR + "" + CHIP_SPAN_SEPARATOR + chip.getText() + CHIP_SPAN_SEPARATOR;
        SpannableString spannable = new SpannableString(chipText);
        spannable.setSpan(chip, 1, chipText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    @Override
    public void terminateAllTokens(Editable text) {
        for (Pair<Integer, Integer> token : findAllTokens(text)) {
            CharSequence chipped = terminateToken(text.subSequence(token.first, token.second), null);
            text.replace(token.first, token.second, chipped);
        }
    }

    @Override
    public int findChipStart(Chip chip, Spanned text) {
        return text.getSpanStart(chip);
    }

    @Override
    public int findChipEnd(Chip chip, Spanned text) {
        return text.getSpanEnd(chip);
    }

    /** The chips in [start, end), in text order. */
    @Override
    public Chip[] findAllChips(int start, int end, Spanned text) {
        C[] chips = text.getSpans(start, end, mChipClass);
        Chip[] sorted = Arrays.copyOf(chips, chips.length, Chip[].class);
        Arrays.sort(sorted, Comparator.comparingInt(text::getSpanStart));
        return sorted;
    }

    @Override
    public void revertChipToToken(Chip chip, Editable text) {
        int start = findChipStart(chip, text);
        int end = findChipEnd(chip, text);
        if (start < 0 || end < 0) {
            return;
        }
        text.removeSpan(chip);
        text.replace(start, end, chip.getText());
    }

    /** Removes the chip's text with the autocorrect separator before it. */
    @Override
    public void deleteChipAndPadding(Chip chip, Editable text) {
        int start = findChipStart(chip, text);
        int end = findChipEnd(chip, text);
        if (start < 0 || end < 0) {
            return;
        }
        if (start > 0 && text.charAt(start - 1) == AUTOCORRECT_SEPARATOR) {
            start--;
        }
        text.removeSpan(chip);
        text.delete(start, end);
    }
}
