/*
 * Supplies the rows of an autocomplete suggestion list. Each row shows one string from the given
 * list at a fixed pixel text size, with the first case-insensitive occurrence of the query in
 * bold. The list and the query are fixed at construction.
 */
package com.ralritec.app.ui.playground;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralritec.R;

import java.util.List;

public class PlaygroundListAdapter extends BaseAdapter {

    TextView contentText;
    RelativeLayout rowLayout;
    LayoutInflater inflater;
    int itemCount;
    float textSize;
    private List<String> items;
    private String query;

    public PlaygroundListAdapter(Context context, List<String> items, String query, float textSize) {
        this.items = items;
        this.query = query;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemCount = items.size();
        this.textSize = textSize;
    }

    @Override
    public int getCount() {
        return itemCount > 5 ? items.size() : itemCount;
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        String item = getItem(position);

        // A recycled row view is reused, and inflation happens only when none is passed in.
        if (view == null) {
            view = inflater.inflate(R.layout.autocomplete_listview_item,
                    parent, false);
        }
        rowLayout = (RelativeLayout) view
                .findViewById(R.id.relative_layout);
        contentText = (TextView) view
                .findViewById(R.id.list_content);
        // textSize is applied as raw pixels, not scaled units.
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // bold the part of the suggestion that matches the query
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(item);
        StyleSpan BlackSpan = new StyleSpan(Typeface.BOLD);
        // Example: item "printf" with query "INT" lowercases to "printf" and "int", which match at
        // index 2, so characters 2 to 5 ("int") turn bold; no match leaves the text plain. The
        // query must be non-null.
        int startIndexOfLink = items.get(position).toLowerCase()
                .indexOf(query.toLowerCase());
        if (startIndexOfLink >= 0) {
            stringBuilder.setSpan(BlackSpan, startIndexOfLink,
                    startIndexOfLink + query.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        contentText.setText(stringBuilder);
        return view;
    }

}
