// Stand-in for Nachos' ChipSpanChipCreator: makes the default ChipSpan chips.
package com.hootsuite.nachos.chip;

import android.content.Context;

import com.hootsuite.nachos.ChipConfiguration;

public class ChipSpanChipCreator implements ChipCreator<ChipSpan> {

    @Override
    public ChipSpan createChip(Context context, CharSequence text, Object data) {
        return new ChipSpan(text, data);
    }

    @Override
    public ChipSpan createChip(Context context, ChipSpan existingChip) {
        return new ChipSpan(existingChip.getText(), existingChip.getData());
    }

    /**
     * Ignores the configuration, whereas Nachos styles the chip from it.
     */
    @Override
    public void configureChip(ChipSpan chip, ChipConfiguration chipConfiguration) {
    }
}
