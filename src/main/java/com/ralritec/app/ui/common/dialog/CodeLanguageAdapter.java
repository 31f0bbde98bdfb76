/*
 * Shows a list of code languages in a spinner, one row per entry in names, each row pairing the
 * name with a short label on a colored background. The three arrays are read by the same position,
 * so labels and colors need at least as many entries as names, because only names.length sets the
 * count.
 */
package com.ralritec.app.ui.common.dialog;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralritec.R;

public class CodeLanguageAdapter extends BaseAdapter {

    private String[] names;
    private String[] labels;
    private String[] colors;

    public CodeLanguageAdapter(String[] names, String[] labels, String[] colors) {
        this.names = names;
        this.labels = labels;
        this.colors = colors;
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;

        // A recycled row is refilled in place; a layout is inflated only when there is none to
        // reuse.
        if (convertView == null) {
            view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.view_code_spinner_item, parent, false);
        } else {
            view = convertView;
        }

        TextView icon = view.findViewById(R.id.code_language_icon);
        TextView name = view.findViewById(R.id.code_language);

        name.setText(names[position]);
        icon.setText(labels[position]);
        // Color.parseColor throws IllegalArgumentException on text it cannot parse, so each colors
        // entry must be a color string such as "#3572A5".
        icon.setBackgroundColor(Color.parseColor(colors[position]));

        return view;
    }

}
