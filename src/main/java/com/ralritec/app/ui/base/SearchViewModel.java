/*
 * Runs paged searches through Retrofit calls built by subclasses and publishes the growing result
 * list as LiveData of SearchItem. search starts a fresh first page and loadMore asks for the next
 * one; both go through fetch, which keeps only the latest call in pendingCall and drops replies
 * from any other call. A status number is posted to adPosition at each step. Once a page comes
 * back short, loading turns true and further loadMore calls stop.
 */
package com.ralritec.app.ui.base;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.ralritec.app.ui.profile.common.search.AuthoritySearchLoader;
import com.ralritec.app.ui.profile.common.search.CompanySearchLoader;
import com.ralritec.app.ui.profile.common.search.DegreeSearchLoader;
import com.ralritec.app.ui.profile.common.search.SchoolSearchLoader;
import com.ralritec.app.ui.profile.common.search.WorkTitleSearchLoader;
import com.ralritec.core.models.SearchItem;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class SearchViewModel<T> extends PagedFeedViewModel {
	protected MutableLiveData<List<? extends SearchItem>> results;
	protected String query = "";
	private Call<List<T>> pendingCall;

	public SearchViewModel() {
		super();
		initDefaults();
		results = new MutableLiveData<>();
	}

	/**
	 * Maps a type code from 1 to 5 to the loader class that searches that kind of entry; any other
	 * code gives null.
	 */
	public static Class<? extends SearchViewModel> classForType(int type) {
		switch (type) {
			case 1:
				return CompanySearchLoader.class;
			case 2:
				return WorkTitleSearchLoader.class;
			case 3:
				return AuthoritySearchLoader.class;
			case 4:
				return SchoolSearchLoader.class;
			case 5:
				return DegreeSearchLoader.class;
		}
		return null;
	}

	/**
	 * A page is skipped while a request runs or loading is set; a fresh search cancels the running
	 * request. handleResponse sets loading after a page under 20 items, which stops later pages.
	 * With no network it posts 14.
	 */
	private void fetch(final String searchQuery, final boolean freshSearch, String placementKey) {
		if (refreshing && !freshSearch) return;
		if (loading) return;
		if (!webService.isNetworkAvailable()) {
			adPosition.setValue(14);
			return;
		}
		if (pendingCall != null) {
			if (!pendingCall.isCanceled()) {
				pendingCall.cancel();
			}
		}
		query = searchQuery;
		refreshing = true;
		pendingCall = createCall(searchQuery, freshSearch, placementKey);

		pendingCall.enqueue(new Callback<List<T>>() {
			@Override
			public void onFailure(Call<List<T>> call, Throwable t) {
				// A reply from a call that was replaced or cancelled is dropped, so it can neither
				// overwrite newer results nor clear refreshing while the newer call is running.
				if (call != pendingCall || call.isCanceled()) return;
				refreshing = false;
				adPosition.setValue(3);
			}

			@Override
			public void onResponse(Call<List<T>> call, Response<List<T>> response) {
				if (call != pendingCall || call.isCanceled()) return;
				refreshing = false;
				if (response.isSuccessful() && response.body() != null) {
					handleResponse(freshSearch, response.body());
				} else {
					adPosition.setValue(3);
				}
			}
		});
	}

	private void handleResponse(boolean freshSearch, List<T> items) {
		// While offset is still 0 this is the first page, so it replaces the results even when it
		// was fetched through loadMore.
		if (offset == 0) {
			freshSearch = true;
		}
		// A page under 20 items counts as the last. With 7 items, loading becomes true, offset
		// grows by 7 and 11 is posted; with 20 items, loading stays false and 0 is posted.
		loading = items.size() < 20;
		offset += items.size();

		// Use the response as search items directly, or convert it first
		List<? extends SearchItem> convertedItems;
		if (items.isEmpty()) {
			convertedItems = new ArrayList<>();
		} else {
			// Only the first element is checked, and that decides for the whole list: a response
			// already made of SearchItem skips convertItems.
			if (items.get(0) instanceof SearchItem) {
				convertedItems = (List) items;
			} else {
				convertedItems = convertItems(items);
			}
		}

		if (freshSearch) {
			results.setValue(convertedItems);
		} else {
			// Appends to the list already held in results and sets it again, so observers receive
			// the grown list.
			List<SearchItem> oldResults = (List<SearchItem>) results.getValue();
			if (oldResults == null) {
				oldResults = new ArrayList<>();
			}
			List<SearchItem> newItems = new ArrayList<>();
			newItems.addAll(convertedItems);
			oldResults.addAll(newItems);
			results.setValue(oldResults);
		}
		adPosition.setValue(items.size() < 20 ? 11 : 0);
	}

	protected abstract Call<List<T>> createCall(String searchQuery, boolean freshSearch, String placementKey);

	protected abstract List<? extends SearchItem> convertItems(List<T> items);

	public void search(String searchQuery) {
		search(searchQuery, null);
	}

	public void search(String searchQuery, String placementKey) {
		resetFeed();
		adPosition.setValue(15);
		fetch(searchQuery, true, placementKey);
	}

	@Override
	protected String getPlacementKey() {
		return null;
	}

	public void clearResults() {
		results.setValue(null);
		resetFeed();
		// A request still running is for the old query: it is cancelled so the next fetch runs.
		if (pendingCall != null) {
			pendingCall.cancel();
		}
		refreshing = false;
	}

	protected abstract void initDefaults();

	public abstract Class<? extends SearchItem> getSearchItemClass();

	@Override
	public void requestAds() {
	}

	public LiveData<List<? extends SearchItem>> getResults() {
		return results;
	}

	public String getQuery() {
		return query;
	}

	public boolean hasResults() {
		// False both after clearResults, which sets null, and after an empty page.
		return results.getValue() != null && !results.getValue().isEmpty();
	}

	public void loadMore(String searchQuery) {
		loadMore(searchQuery, null);
	}

	public void loadMore(String searchQuery, String placementKey) {
		if (refreshing) return;
		if (loading) return;
		// Posts 1 while no page has arrived yet and 13 when more results are being added.
		adPosition.setValue(offset == 0 ? 1 : 13);
		fetch(searchQuery, false, placementKey);
	}
}
