// Stand-in for Nachos' ChipCreator: makes and styles the chips of a tokenizer.
package com.hootsuite.nachos.chip;

import android.content.Context;

import com.hootsuite.nachos.ChipConfiguration;

public interface ChipCreator<C extends Chip> {

    C createChip(Context context, CharSequence text, Object data);

    C createChip(Context context, C existingChip);

    void configureChip(C chip, ChipConfiguration chipConfiguration);
}
