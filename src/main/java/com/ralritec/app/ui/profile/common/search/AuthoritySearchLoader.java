/*
 * Searches authorities through the profile API and returns the Company results unchanged, since
 * Company is already a SearchItem. Company is also the class the search screen uses to turn
 * free-typed text into a result.
 */
package com.ralritec.app.ui.profile.common.search;

import com.ralritec.core.models.SearchItem;
import com.ralritec.core.models.profile.Company;

import java.util.List;

import retrofit2.Call;

public class AuthoritySearchLoader extends BaseSearchLoader<Company> {

    @Override
    public Call<List<Company>> createCall(String query, boolean newQuery, String meta) {
        // Passes the inherited offset and a fixed 20 along with the query.
        return apiService.searchAuthority(query, offset, 20);
    }

    @Override
    public Class<? extends SearchItem> getSearchItemClass() {
        return Company.class;
    }

    @Override
    protected List<? extends SearchItem> convertItems(List<Company> companies) {
        return companies;
    }
}
