/*
 * Supplies the rows of a language picker: one checkable text row per language name, each with its
 * flag on the left, plus one footer row after the last language. The names and flags arrays are
 * parallel, so position i shows names[i] with the drawable resource flags[i]. getCount reports one
 * row more than there are names, and getItemViewType marks that extra position as type 1, so the
 * list recycles footer and language views separately. getView and getDropDownView both build their
 * rows through createItemView.
 */
package com.ralritec.app.ui.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import androidx.core.content.ContextCompat;

import com.ralritec.R;

public class LanguageAdapter extends BaseAdapter {
    private String[] names;
    private Integer[] flags;
    private Context context;

    public LanguageAdapter(Context context, String[] names, Integer[] flags)
    {
        this.context = context;
        this.names = names;
        this.flags = flags;
    }
    /**
     * Builds both kinds of row. Because getViewTypeCount returns 2 and the footer has its own
     * type, a recycled convertView always comes from a row of the same kind, so a footer view is
     * never rebound as a language row.
     */
    public View createItemView(final int position, View convertView,
                               ViewGroup parent) {
        View view;

        if (this.getItemViewType(position) == 1) {
            if (convertView == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.view_language_dialog_footer,
                        parent, false);
            } else {
                view = convertView;
            }

            return view;
        }
        else{
            if(convertView == null){
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.language_item,
                        parent, false);
            }
            CheckedTextView languageText = convertView.findViewById(R.id.language_text);
            languageText.setText(names[position]);

            // The flag is scaled to a fixed pixel width taken from a dimension, and its height
            // keeps the drawable's aspect ratio, truncated to an int. For example, width 48 with
            // an intrinsic size of 30x20 gives 48*20/30 = 32.
            Drawable flagDrawable = ContextCompat.getDrawable(context, flags[position]);
            int width = context.getResources()
                    .getDimensionPixelSize(R.dimen.settings_language_flag_width);
            int height = (int)(1.0f * width * flagDrawable.getIntrinsicHeight()
                    / flagDrawable.getIntrinsicWidth());
            flagDrawable.setBounds(0, 0, width, height);

            // The right compound drawable (index 2) already on the text view is kept, and only the
            // left one is replaced by the flag. setCompoundDrawables uses the bounds set above
            // rather than the drawable's intrinsic size.
            Drawable[] drawables = languageText.getCompoundDrawables();
            languageText.setCompoundDrawables(flagDrawable, null, drawables[2], null);

            return convertView;
        }
    }

    @Override
    public int getCount() {
        // The extra row is the footer at index names.length.
        return names.length + 1;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        int type = 0;

        if (position == names.length) {
            type = 1;
        }

        return type;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    @Override
    public boolean isEnabled(int position) {
        // The footer row is not selectable. Because areAllItemsEnabled returns false, the list
        // asks this method for each row.
        return position < names.length;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }
}
