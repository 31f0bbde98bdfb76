/*
 * Shows a horizontally scrolling row of square borderless buttons, one per symbol in a string
 * array chosen by language, and reports a tapped button's text to a SymbolListener. setLanguage
 * rebuilds every button. onClick calls the listener without a null check, so setListener must run
 * before any key is tapped.
 */
package com.ralritec.app.views.playground;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.ralritec.R;

public class CodeKeyboardView extends HorizontalScrollView implements View.OnClickListener {

    private int keyHeight;
    private SymbolListener listener;
    private String language = null;

    public CodeKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyKeyHeight(context);
    }

    private void applyKeyHeight(Context context) {
        // 50dp becomes pixels via screen density, e.g. 50 × 2.0 = 100 px at density 2. The same
        // value is used as the minimum height, so the strip keeps its height even with no keys.
        keyHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                50, getContext().getResources().getDisplayMetrics());
        setMinimumHeight(keyHeight);
    }

    @Override
    public void onClick(View view) {
        // getText returns the array string; setAllCaps only changes how the label is displayed.
        listener.onSymbolPicked(((Button) view).getText().toString());
    }

    public void setLanguage(String language) {
        // A repeated non-null language skips the rebuild; null always rebuilds and falls back to
        // the default list.
        if (language != null && language.equals(this.language)) {
            return;
        }
        this.language = language;

        removeAllViews();

        int res = 0;
        if (language != null) {
            try {
                // For example, language "java" looks up the array autocomplete_symbols_java;
                // getIdentifier returns 0 when no such array exists.
                res = getResources().getIdentifier("autocomplete_symbols_" + language, "array", getContext().getPackageName());
            } catch (Exception e) {
                res = 0;
            }
        }

        if (res == 0) {
            res = R.array.autocomplete_symbols_list_default;
        }

        String[] symbols = getContext().getResources().getStringArray(res);
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));

        // The borderless ripple background is resolved once and reused for every button.
        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.selectableItemBackgroundBorderless, outValue, true);
        for (String s : symbols) {
            Button button = new Button(getContext(), null, R.attr.borderlessButtonStyle);
            button.setBackgroundResource(outValue.resourceId);
            button.setLayoutParams(new LinearLayout.LayoutParams(keyHeight, keyHeight));
            button.setGravity(Gravity.CENTER);
            button.setText(s);
            // The Tab key gets 12sp text and every other key 15sp.
            button.setTextSize(s.equals("Tab") ? 12 : 15);
            button.setAllCaps(true);
            button.setOnClickListener(this);
            container.addView(button);
        }
        // A HorizontalScrollView holds only one direct child, so all keys sit in one container,
        // and removeAllViews above removes the old container first.
        addView(container);
    }

    public void setListener(SymbolListener listener) {
        this.listener = listener;
    }

    public interface SymbolListener {
        void onSymbolPicked(String symbol);
    }
}
