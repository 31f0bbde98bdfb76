/*
 * Feeds a Spinner with countries read from two parallel string-array resources, codes and names,
 * which must line up by index. An optional first entry with an unset code stands for no country
 * and is drawn without a flag. getView inflates a row once per new view and caches its flag and
 * name views in a tag; getDropDownView reuses that row and, in dark mode, swaps the name color.
 * getItem returns the code at a position, and indexOfCode maps a code back to its position.
 */
package com.ralritec.app.ui.profile.connections;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralritec.R;
import com.ralritec.app.theme.CountryFlags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CountrySpinnerAdapter extends BaseAdapter {

    private Context context;
    /**
     * Parallel lists: the name at an index labels the code at the same index. The unset entry is
     * inserted into both at index 0.
     */
    private List<String> codes, names;
    private int layoutRes;
    private boolean dark;

    /**
     * getView compares each code against this to decide that a row gets no flag.
     */
    private String unsetCode;

    /**
     * Creates new {@link CountrySpinnerAdapter} with unset country (selected by default).
     */
    public CountrySpinnerAdapter(Context context) {
        this(context, R.string.country_spinner_not_set, R.layout.view_country_spinner_item);
    }

    /**
     * Creates new {@link CountrySpinnerAdapter}.
     *
     * @param unsetTextRes text resource string to add as an unset country choice.
     * Unset country is selected by default.
     * If not positive, no unset country will be added.
     * @param layoutRes list item layout resource.
     * Layout's root must have {@link CountryViewHolder#flag} and {@link CountryViewHolder#name}
     * elements bound.
     */
    public CountrySpinnerAdapter(Context context, int unsetTextRes, int layoutRes) {
        unsetCode = "";
        if (context == null) {
            return;
        }
        this.context = context;
        codes = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.country_codes)));
        names = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.country_names)));
        // Example: with the default constructor, position 0 holds the unset code with the not-set
        // text, and resource entry k moves to position k + 1.
        if (unsetTextRes > 0) {
            codes.add(0, unsetCode);
            names.add(0, context.getString(unsetTextRes));
        }
        this.layoutRes = layoutRes;
    }

    public int indexOfCode(String code) {
        if (code == null) {
            return -1;
        }
        // The code is upper-cased with the root locale before the lookup, so "de" finds an
        // upper-case "DE" entry. A code not in the list gives -1, as does null.
        return codes.indexOf(code.toUpperCase(Locale.ROOT));
    }

    /**
     * Changes text colors of item and dropdown views.
     */
    public void setDark(boolean dark) {
        // Read in getView only when a row view is first inflated, and in getDropDownView on every
        // call, so set it before the spinner builds rows.
        this.dark = dark;
    }

    @Override
    public int getCount() {
        return codes.size();
    }

    @Override
    public Object getItem(int position) {
        return codes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // BaseAdapter's default drop-down view comes from getView, so this view carries a
        // CountryViewHolder tag. In dark mode the dropdown text is switched to dark, overriding
        // the light color getView gives new rows.
        View v = super.getDropDownView(position, convertView, parent);
        if (!dark) {
            return v;
        }
        CountryViewHolder holder = (CountryViewHolder) v.getTag();
        holder.name.setTextColor(ContextCompat.getColor(context, R.color.transparent_black_87));

        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflation and view lookup happen once per new view; recycled views reuse the tagged
        // holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);
            CountryViewHolder holder = new CountryViewHolder();
            holder.flag = convertView.findViewById(R.id.country_flag);
            holder.name = convertView.findViewById(R.id.country_name);
            if (dark) {
                holder.name.setTextColor(ContextCompat.getColor(context, R.color.transparent_white_87));
            }
            convertView.setTag(holder);
        }

        CountryViewHolder holder = (CountryViewHolder) convertView.getTag();
        holder.name.setText(names.get(position));
        String code = codes.get(position);
        // The unset entry has no flag, and every other code gets one loaded by its code.
        // Visibility is set both ways because rows are recycled.
        if (unsetCode.equals(code)) {
            holder.flag.setVisibility(View.GONE);
        } else {
            holder.flag.setVisibility(View.VISIBLE);
            holder.flag.setImageDrawable(CountryFlags.loadFlag(context, code));
        }

        return convertView;
    }

    private static class CountryViewHolder {
        private ImageView flag;
        private TextView name;
    }
}
