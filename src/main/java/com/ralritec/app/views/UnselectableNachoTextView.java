/*
 * Blocks selection in three ways. init turns off long clicks and installs an action-mode callback
 * that refuses to create the selection toolbar. onSelectionChanged turns any range into a cursor.
 * Every constructor calls init after super.
 */
package com.ralritec.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.hootsuite.nachos.NachoTextView;

/**
 * Chip input whose text cannot be selected: long presses do nothing and any selected range
 * collapses to a cursor at its end, so chips can't be cut apart by a selection.
 */
public class UnselectableNachoTextView extends NachoTextView {

    public UnselectableNachoTextView(Context context) {
        super(context);
        init();
    }

    public UnselectableNachoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UnselectableNachoTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setLongClickable(false);
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning false cancels the action mode, so no cut, copy or paste toolbar
                // appears.
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        if (selStart != selEnd && getText() != null) {
            // The collapsed cursor arrives as a fresh call with equal ends and then reaches super.
            // For example, a range 3..8 becomes a cursor at 8, and so does a reversed range 8..3.
            setSelection(Math.max(selStart, selEnd));
            return;
        }
        super.onSelectionChanged(selStart, selEnd);
    }
}
