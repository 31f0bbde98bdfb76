/*
 * A SearchView whose three constructors only delegate to the superclass, so it behaves as a plain
 * AppCompat SearchView under its own class name.
 */
package com.ralritec.app.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SearchView;

public class ChipSearchView extends SearchView {
    public ChipSearchView(Context context) {
        super(context);
    }

    public ChipSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChipSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
