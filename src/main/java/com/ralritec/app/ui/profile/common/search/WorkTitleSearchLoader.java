/*
 * Searches work titles, which the API returns as plain strings, and wraps each one in a
 * TextSearchItem for the shared adapter. TextSearchItem is also the class used to turn free-typed
 * text into a result.
 */
package com.ralritec.app.ui.profile.common.search;

import com.ralritec.core.models.SearchItem;
import com.ralritec.core.models.TextSearchItem;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class WorkTitleSearchLoader extends BaseSearchLoader<String> {

    @Override
    public Call<List<String>> createCall(String query, boolean newQuery, String meta) {
        return apiService.searchWorkTitle(query, offset, 20);
    }

    @Override
    protected List<? extends SearchItem> convertItems(List<String> titles) {
        // Keeps response order. For example, ["Engineer", "Manager"] yields two TextSearchItems
        // built from Engineer and then Manager, and an empty response yields an empty list.
        List<SearchItem> items = new ArrayList<>();
        for (String title : titles) {
            items.add(new TextSearchItem(title));
        }
        return items;
    }

    @Override
    public Class<? extends SearchItem> getSearchItemClass() {
        return TextSearchItem.class;
    }
}
