// Stand-in for Nachos' Chip: a chip shown in place of its token text in a NachoTextView.
package com.hootsuite.nachos.chip;

public interface Chip {

    CharSequence getText();

    Object getData();

    void setState(int[] stateSet);
}
