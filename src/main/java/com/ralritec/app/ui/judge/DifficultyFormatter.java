/*
 * Maps a difficulty filter value to its localized display name by finding its index in one
 * string-array resource and returning the entry at the same index in a second. Both arrays are
 * loaded lazily into static fields shared by all calls.
 */
package com.ralritec.app.ui.judge;

import android.content.Context;

import com.ralritec.R;

public class DifficultyFormatter {
    private static String[] filterValues;
    private static String[] filterNames;

    /**
     * The two arrays must be index-aligned. A value with no match is returned unchanged, so a null
     * argument comes back as null.
     */
    public static String localizeFilterName(Context context, String filterName) {
        if (filterValues == null) {
            filterValues = context.getResources().getStringArray(R.array.judge_difficulty_filter_values);
        }
        if (filterNames == null) {
            filterNames = context.getResources().getStringArray(R.array.judge_difficulty_filter_names);
        }
        for (int i = 0; i < filterValues.length; i++) {
            if (filterValues[i].equals(filterName)) {
                return filterNames[i];
            }
        }
        return filterName;
    }

    public static void clearCache() {
        filterNames = null;
    }
}
