package com.ralritec.app.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

/**
 * Search action view that also reports when its query is cleared, whether by the close button,
 * by deleting the text or by collapsing the action view.
 */
public class SearchViewInterop extends SearchView {

    public interface OnClearedListener {
        void onCleared();
    }

    private OnClearedListener onClearedListener;
    private boolean hadQuery;
    private boolean suppressCleared;

    public SearchViewInterop(Context context) {
        this(context, null);
    }

    public SearchViewInterop(Context context, AttributeSet attrs) {
        this(context, attrs, androidx.appcompat.R.attr.searchViewStyle);
    }

    public SearchViewInterop(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TextView queryText = findViewById(androidx.appcompat.R.id.search_src_text);
        if (queryText != null) {
            queryText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    boolean hasQuery = s.length() > 0;
                    // Only a query that turns empty counts; typing into an empty box does not.
                    if (hadQuery && !hasQuery && !suppressCleared && onClearedListener != null) {
                        onClearedListener.onCleared();
                    }
                    hadQuery = hasQuery;
                }
            });
        }
    }

    public void setOnClearedListener(OnClearedListener onClearedListener) {
        this.onClearedListener = onClearedListener;
    }

    /**
     * Puts the view back into its collapsed state without reporting a clear, so a following
     * expandActionView runs the full expansion again and a restored query can be set on it.
     */
    public void resetView() {
        suppressCleared = true;
        try {
            onActionViewCollapsed();
        } finally {
            suppressCleared = false;
        }
        hadQuery = false;
    }
}
