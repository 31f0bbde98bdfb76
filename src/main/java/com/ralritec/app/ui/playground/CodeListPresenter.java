/*
 * Loads pages of playground codes for a list screen and merges each page into a shared feed.
 * Filter types 6 and -1 go to the Playground/GetPublicCodes web service; every other filter goes
 * to a Retrofit trends API. Reloads start in requestAds or refresh, and paging goes through
 * loadMore. These share offset, loading and requestId, so callbacks from a superseded request drop
 * their results. Default-filter results are cached in the local database, and requestAds replays
 * them when offline. Delete, rename and visibility toggles call the web service and patch one row
 * of the current feed on success.
 */
package com.ralritec.app.ui.playground;

import android.util.SparseIntArray;

import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.data.remote.RetroApiBuilder;
import com.ralritec.app.data.remote.api.TrendsApiService;
import com.ralritec.app.ui.base.PagedFeedViewModel;
import com.ralritec.core.models.Code;
import com.ralritec.core.models.Item;
import com.ralritec.core.room.DatabaseCallback;
import com.ralritec.core.web.CodeResult;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceResult;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CodeListPresenter extends PagedFeedViewModel {
    /**
     * Filter 4 is not in orderByMap, so the first load uses the trends API.
     */
    private int filterType = 4;
    private String query = "";
    private String language = "";
    // Filters served by the public codes endpoint, mapped to their "orderby" value
    private SparseIntArray orderByMap = new SparseIntArray();
    /**
     * Null means no profile is shown; the trends request then uses the signed-in user's id.
     */
    private Integer profileId;
    /**
     * Only onCodesLoaded changes this, so once a short page sets it, it stays true until a later
     * full page clears it.
     */
    private boolean endReached;

    public CodeListPresenter() {
        // The profile tab (6) and another user's profile (-1) both use orderby 3; fetchCodes reads
        // missing keys as -1.
        orderByMap.put(6, 3);
        orderByMap.put(-1, 3);
    }

    /**
     * Decides persistence: only unsearched lists on filter 4 or 6 are cached, so search results
     * never overwrite the cache.
     */
    private boolean isDefaultFilter() {
        return (language.isEmpty() && query.isEmpty()) && (filterType == 4 || filterType == 6);
    }

    private void fetchCodes(final boolean first, final boolean persist) {
        // Example: filterType 6 gives 3 and the public endpoint; filterType 4 gives -1 and the
        // trends API.
        int orderBy = orderByMap.get(filterType, -1);
        if (orderBy != -1)
            fetchPublicCodes(first, persist, orderBy);
        else
            fetchTrendingCodes(first, persist);
    }

    private void fetchPublicCodes(final boolean first, final boolean persist, final int orderBy) {
        // Later pages start at offset, which onCodesLoaded advances by each page's size.
        final int index = first ? 0 : offset;
        loading = true;
        // The captured number lets the callback drop a response once a newer fetch has incremented
        // requestId.
        final int requestNumber = ++requestId;
        ParamMap params = ParamMap.create()
                .add("query", query)
                .add("language", language)
                .add("profileId", profileId)
                .add("index", index)
                .add("count", 20)
                .add("orderby", orderBy);
        webService.request(CodeResult.class, "Playground/GetPublicCodes", params, (CodeResult response) -> {
            if (requestNumber != requestId) return;
            if (response.isSuccessful()) {
                onCodesLoaded(persist, index, response.getCodes());
            } else {
                setViewState(3);
            }
            loading = false;
        });
    }

    private void fetchTrendingCodes(final boolean first, final boolean persist) {
        final int index = first ? 0 : offset;
        loading = true;
        final int requestNumber = ++requestId;
        int id = profileId != null ? profileId : App.getInstance().getUserManager().getUserId();
        // The page size of 20 matches the endReached test in onCodesLoaded.
        final Call<List<Code>> call = RetroApiBuilder.getClient("https://api2.trends.example/v2/trends/", true).create(TrendsApiService.class).getProjects(query, filterType, language, offset, 20, id);
        call.enqueue(new Callback<List<Code>>() {
            @Override
            public void onFailure(Call<List<Code>> call, Throwable t) {
                loading = false;
                setViewState(3);
            }

            @Override
            public void onResponse(Call<List<Code>> call, Response<List<Code>> response) {
                if (requestNumber != requestId) return;
                if (response.isSuccessful()) {
                    onCodesLoaded(persist, index, response.body());
                } else {
                    setViewState(3);
                }
                loading = false;
            }
        });
    }

    private void onCodesLoaded(boolean persist, int index, List<Code> data) {
        final boolean isProfileTab = filterType == 6;
        // Another user's codes on filter -1 are not cached. A first page clears the matching cache
        // table before saving.
        if (persist && (profileId == null || isProfileTab)) {
            if (index == 0) database.deleteCodes(isProfileTab);
            if (isProfileTab) database.saveUserCodes(data, index);
            else database.saveCodes(data, index);
        }
        // Later pages append to a copy of the items already shown, including any inserted ads.
        if (index != 0) {
            items = new ArrayList<>(feedData.getValue().getItems());
            items.addAll(data);
        } else {
            items = new ArrayList<>(data);
        }
        int adIndex = -1;
        int oldCount = items.size();
        // With pageNumber 0 the threshold is 10, so a first page of 20 qualifies and pageNumber
        // becomes 1. The next check needs 30 items, which 21 plus a second page of 20 meets.
        if (oldCount >= pageNumber * 20 + 10) {
            if (App.getInstance().getAccountManager().shouldShowAds(getPlacementKey()))
                adIndex = insertAd(items, false, data.size());
            pageNumber++;
        }
        if (index == 0) {
            pendingFeed.setItemsFrom(items, index, 0);
            feedData.setValue(pendingFeed);
        } else if (data.size() > 0) {
            // Updating starts at the first new code. If an ad was placed directly before it,
            // updating starts at the ad so the ad is redrawn too.
            int updatePos = items.indexOf(data.get(0));
            if (adIndex != -1 && adIndex == updatePos - 1)
                updatePos = adIndex;
            pendingFeed.setItemsState(items, updatePos, items.size(), 0);
            feedData.setValue(pendingFeed);
        }
        // A short page, say 12 codes, marks the end and moves offset to index + 12.
        endReached = data.size() < 20;
        offset = index + data.size();
        if (endReached) setViewState(11);
        else setViewState(0);
    }

    // Publishes a view state code to observers
    private void setViewState(int state) {
        adPosition.postValue(state);
    }

    /**
     * Unlike isDefaultFilter, this ignores language, because the cached reads below filter by
     * language themselves.
     */
    private boolean isQueryEmpty() {
        return query.isEmpty() && (filterType == 4 || filterType == 6);
    }

    public void deleteCode(final Code code, final int index) {
        webService.request(ServiceResult.class, "Playground/DeleteCode", ParamMap.create().add("id", code.getId()), (ServiceResult response) -> {
            if (response.isSuccessful()) {
                List<Item> data = feedData.getValue().getItems();
                // Removes the code from the shown list in place. Lowering offset keeps the next
                // page index aligned with the server after the deletion.
                data.remove(code);
                offset--;
                pendingFeed.setRange(index, 5);
                feedData.setValue(pendingFeed);
                // The last code was deleted, so the list is empty.
                if (offset == 0) {
                    setViewState(0);
                }
            } else {
                setViewState(6);
            }
        });
    }

    public String getQuery() {
        return query;
    }

    public boolean hasCodes() {
        return offset > 0;
    }

    public void loadMore() {
        // Stops overlapping page requests and fetches past the last page.
        if (loading || endReached) return;
        if (webService.isNetworkAvailable()) {
            setViewState(1);
            fetchCodes(false, isDefaultFilter());
        } else {
            setViewState(3);
        }
    }

    public void toggleCodePublic(final Code code, final int index) {
        ParamMap params = ParamMap.create()
                .add("id", code.getId())
                .add("isPublic", !code.isPublic());
        webService.request(ServiceResult.class, "Playground/ToggleCodePublic", params, (ServiceResult response) -> {
            if (response.isSuccessful()) {
                code.setPublic(!code.isPublic());
                pendingFeed.setRange(index, 9);
                feedData.setValue(pendingFeed);
            } else {
                setViewState(8);
            }
        });
    }

    public boolean refresh() {
        // Returns false without resetting when a load is running or there is no network. Returns
        // true once the first page is requested.
        if (loading) return false;
        if (webService.isNetworkAvailable()) {
            resetFeed();
            setViewState(2);
            boolean persist = isDefaultFilter();
            fetchCodes(true, persist);
            return true;
        }
        return false;
    }

    public void setLanguage(String currentLanguage) {
        // The list reloads only when the value actually changes.
        if (language.equals(currentLanguage)) return;
        language = currentLanguage;
        requestAds();
    }

    public void setFilterType(int index) {
        if (filterType == index) return;
        filterType = index;
        requestAds();
    }

    public void setProfileId(Integer id, boolean myCodes) {
        profileId = id;
        // myCodes takes precedence over id; with neither, filterType is kept. Neither branch calls
        // requestAds.
        if (myCodes) filterType = 6;
        else if (id != null) filterType = -1;
    }

    public void setQuery(String currentQuery) {
        // This only stores the query; unlike setLanguage and setFilterType, it does not call
        // requestAds.
        if (query.equals(currentQuery)) return;
        query = currentQuery;
    }

    public void renameCode(final Code code, final String title, final int index) {
        ParamMap params = ParamMap.create()
                .add("id", code.getId())
                .add("name", title);
        webService.request(CodeResult.class, "Playground/SaveCode", params, (CodeResult result) -> {
            if (result.isSuccessful()) {
                // The local name changes only after the server accepts it.
                code.setName(title);
                pendingFeed.setRange(index, 7);
                feedData.setValue(pendingFeed);
            } else {
                setViewState(8);
            }
        });
    }

    @Override
    protected String getPlacementKey() {
        // onCodesLoaded passes this key to shouldShowAds before inserting an ad.
        return App.getInstance().getString(R.string.code_list_item);
    }

    @Override
    public void requestAds() {
        // Clears the feed before either fetching or reading the cache.
        resetFeed();
        final boolean persist = isDefaultFilter();
        if (webService.isNetworkAvailable()) {
            setViewState(1);
            fetchCodes(false, persist);
        } else {
            boolean isProfileTab = (filterType == 6);
            // The cache holds only default-filter lists, so an offline search goes straight to
            // state 3.
            if (isQueryEmpty()) {
                // Offline: fall back to the locally cached codes
                database.countCodes(isProfileTab, language, new DatabaseCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // The cached count becomes offset before the rows load, so loadMore
                        // continues after the cached rows.
                        offset = (Integer) result;
                        setViewState(0);
                        database.loadCodes(isProfileTab, language, new DatabaseCallback() {
                            @Override
                            public void onSuccess(Object result) {
                                pendingFeed.setItemsFrom((List) result, 0, 0);
                                feedData.postValue(pendingFeed);
                            }

                            @Override
                            public void onError() {
                                setViewState(3);
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        setViewState(3);
                    }
                });
            } else {
                setViewState(3);
            }
        }
    }
}
