/*
 * Searches degree names, which the API returns as plain strings, and wraps each one in a
 * TextSearchItem so the shared adapter can show it. TextSearchItem is also the class used for
 * free-typed entries.
 */
package com.ralritec.app.ui.profile.common.search;

import com.ralritec.core.models.SearchItem;
import com.ralritec.core.models.TextSearchItem;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class DegreeSearchLoader extends BaseSearchLoader<String> {

    @Override
    public Call<List<String>> createCall(String query, boolean newQuery, String meta) {
        return apiService.searchDegree(query, offset, 20);
    }

    @Override
    protected List<? extends SearchItem> convertItems(List<String> degrees) {
        // Builds a new list in response order. For example, ["MSc", "BSc"] becomes two
        // TextSearchItems built from MSc and then BSc, and an empty response gives an empty list.
        List<SearchItem> items = new ArrayList<>();
        for (String degree : degrees) {
            items.add(new TextSearchItem(degree));
        }
        return items;
    }

    @Override
    public Class<? extends SearchItem> getSearchItemClass() {
        return TextSearchItem.class;
    }
}
