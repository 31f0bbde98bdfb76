/*
 * Base fragment for a RecyclerView list that asks subclasses for the next page when the last
 * visible row comes within five items of the end. The list and its LinearLayoutManager are looked
 * up in onViewCreated and dropped in onDestroyView, while the scroll listener is created once in
 * onCreate and attached to each new view. A load check also runs when the view appears, when the
 * user-visible hint turns on, when refreshContent finds an empty list, and when the connectivity
 * observer reports a connection of type 1 or 2.
 */
package com.ralritec.app.ui.base;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.MobileAds;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.common.widgets.BottomOffsetDecoration;

import app.courses.ConnectionLiveData;

public abstract class InfiniteScrollingFragment extends AppFragment
{
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private ScrollListener scrollListener;
	private boolean userVisible;
	
	/**
	 * Called whenever more rows are wanted; subclasses load and append the next page. Nothing in
	 * this class tracks a request in flight, so repeated calls can arrive while a load is still
	 * running.
	 */
	protected abstract void fetchPage();
	
	protected void onListScrolled(RecyclerView recyclerView, int dx, int dy)
	{
	}
	
	protected void loadMoreIfNearEnd(boolean smooth)
	{
		int visibleThreshold = 5;
		// Example: with 20 items, loading starts once the last visible position is 15 or more; an
		// empty list, where the position is -1, always qualifies.
		boolean loadMore = layoutManager.getItemCount() - visibleThreshold <= layoutManager.findLastVisibleItemPosition();
		
		if (loadMore)
		{
			if (smooth)
			{
				// From the scroll callback the fetch is posted to run after the current scroll
				// pass instead of inside it.
				recyclerView.post(this::fetchPage);
			}
			else
			{
				fetchPage();
			}
		}
	}
	
	public boolean canScrollVertically()
	{
		return BottomOffsetDecoration.hasBottomOffsetDecoration(recyclerView);
	}
	
	@Override
	public void refreshContent()
	{
		super.refreshContent();
		
		RecyclerView.LayoutManager layoutManager = this.layoutManager;
		
		// Only an empty list is refilled here; a list with rows relies on scrolling to load more.
		if (layoutManager != null && layoutManager.getItemCount() == 0)
		{
			loadMoreIfNearEnd(false);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		scrollListener = new ScrollListener();
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		recyclerView.removeOnScrollListener(scrollListener);
		recyclerView = null;
		layoutManager = null;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		recyclerView = view.findViewById(R.id.recycler_view);
		
		if (recyclerView.getLayoutManager() instanceof LinearLayoutManager)
		{
			layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
		}

		recyclerView.addOnScrollListener(scrollListener);
		
		// A top-level fragment loads at once; a nested one waits until it is marked user-visible,
		// a flag setUserVisibleHint may have stored before the view existed.
		if (getParentFragment() == null || userVisible)
		{
			loadMoreIfNearEnd(false);
		}

		ConnectionLiveData data = new ConnectionLiveData(getContext());
		data.observe(getViewLifecycleOwner(), connectionModel -> {
			if(connectionModel.getIsConnected()){
				// Only types 1 and 2 retry the load. Ads are initialised once per process on the
				// first connected report, guarded by the shared App flag.
				switch (connectionModel.getType()) {
					case 1:
					case 2:
						loadMoreIfNearEnd(false);
						break;
				}
				if(!App.adsEnabled){
					App.adsEnabled = true;
					MobileAds.initialize(getContext(), getResources().getString(R.string.google_ads_id));
				}
			}
		});
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisible)
	{
		super.setUserVisibleHint(isVisible);
		
		userVisible = isVisible;
		
		// Before the view exists the flag is only stored, and onViewCreated acts on it later.
		if (isVisible && recyclerView != null)
		{
			loadMoreIfNearEnd(false);
		}
	}
	
	private class ScrollListener extends RecyclerView.OnScrollListener
	{
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy)
		{
			super.onScrolled(recyclerView, dx, dy);
			
			onListScrolled(recyclerView, dx, dy);

			// XOR with reverse layout: in a normal list only dy > 0 goes on to load, in a reversed
			// list only dy <= 0.
			if (dy <= 0 ^ layoutManager.getReverseLayout())
			{
				return;
			}
			
			loadMoreIfNearEnd(true);
		}
	}
}
