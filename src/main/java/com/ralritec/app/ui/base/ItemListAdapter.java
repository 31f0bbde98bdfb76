/*
 * Holds a list of Item rows for a RecyclerView, plus one footer row at position items.size()
 * whenever loadMode is nonzero. Subclasses create and bind the holders; this base keeps the list,
 * reports each change to RecyclerView and picks the view types. When bound, LoadFooterHolder reads
 * the shared loadMode to show a spinner, a load-more button or a retry prompt, and its button
 * calls onLoadMore.
 */
package com.ralritec.app.ui.base;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.ads.NativeAdItem;
import com.ralritec.app.ads.AdItem;
import com.ralritec.core.models.Item;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * 0 means no footer row; LoadFooterHolder draws modes 1, 3 and 13.
	 */
	protected int loadMode = 0;
	protected boolean endReached;
	protected ItemActionListener itemListener;

	protected final List<Item> items = new ArrayList<>();

	public void insertItem(Item item, int position) {
		// Inserts only inside the current range, and only when the row already there has a
		// different id; an empty list or a position at or past the end is ignored.
		if (items.size() == 0 || position >= items.size()) {
			return;
		}
		Item oldItem = items.get(position);
		if (item.getId() == oldItem.getId()) {
			return;
		}
		items.add(position, item);
		notifyItemInserted(position);
	}

	public void addItems(List<Item> newItems, int start, int end) {
		if (newItems.size() == 0) {
			return;
		}
		// When start and end are both zero the whole list is replaced. Otherwise newItems[start,
		// end) is appended and row start - 1 gets a "divider" payload; for example start 10, end
		// 15 appends five items and rebinds row 9.
		if (start == 0 && end == 0) {
			items.clear();
			items.addAll(newItems);
			notifyDataSetChanged();
		} else {
			List<Item> addItems = newItems.subList(start, end);
			int insertIndex = items.size();
			items.addAll(addItems);
			notifyItemChanged(start - 1, "divider");
			notifyItemRangeInserted(insertIndex, addItems.size());
		}
	}

	public boolean hasItems() {
		return items.size() > 0;
	}

	public void removeItem(int itemPath) {
		// -1 is RecyclerView's no-position value, so it is ignored.
		if (items.size() > 0 && itemPath != -1) {
			items.remove(itemPath);
			notifyItemRangeRemoved(itemPath, 1);
		}
	}

	public void clearItems() {
		items.clear();
		endReached = false;
		notifyDataSetChanged();
	}

	public void setItemListener(ItemActionListener itemListener) {
		this.itemListener = itemListener;
	}

	public void setLoadMode(int loadMode) {
		if (loadMode == this.loadMode) {
			return;
		}
		Log.i("SETLOADINGMODE", "m:" + loadMode);

		int oldLoadMode = this.loadMode;
		this.loadMode = loadMode;
		// The footer always sits at index items.size(). Turning it off removes that row, turning
		// it on from 0 inserts it, and switching between two nonzero modes only rebinds it.
		if (loadMode == 0) {
			notifyItemRemoved(items.size());
		} else if (oldLoadMode == 0) {
			notifyItemInserted(items.size());
		} else {
			notifyItemChanged(items.size());
		}
	}

	@Override
	public int getItemCount() {
		// For example 5 items with loadMode 1 give 6 rows, and row 5 is the footer.
		return items.size() + (loadMode == 0 ? 0 : 1);
	}

	@Override
	public int getItemViewType(int position) {
		// Position items.size() exists only while the footer is shown, so it gets type 99. Ad rows
		// get 95 for native ads and 97 for other ads, and every other row gets 0.
		if (position == items.size()) {
			return 99;
		} else if (endReached && position == items.size()) {
			return 98;
		} else if (items.get(position) instanceof AdItem) {
			if (((AdItem) items.get(position)) instanceof NativeAdItem) {
				return 95;
			} else {
				return 97;
			}
		} else {
			return 0;
		}
	}

	public interface ItemActionListener {
		void onItemClick(Item item, View view);

		void onLoadMore();

		void onItemLongClick(Item item, View view);

		void onItemRemoved(Item item);
	}

	public class LoadFooterHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener {
		TextView loadText;
		Button loadButton;
		ProgressBar loadProgress;

		public LoadFooterHolder(View itemView) {
			super(itemView);

			loadText = (TextView) itemView.findViewById(R.id.load_text);
			loadButton = (Button) itemView.findViewById(R.id.load_button);
			loadProgress = (ProgressBar) itemView.findViewById(R.id.load_circle);
			loadButton.setOnClickListener(this);
		}

		public void bindState(Item item) {
			switch (loadMode) {
				case 0:
					itemView.setVisibility(View.GONE);
					break;
				case 13:
					loadText.setVisibility(View.GONE);
					loadButton.setVisibility(View.VISIBLE);
					loadButton.setText(R.string.feed_load_more_button);
					loadProgress.setVisibility(View.GONE);
					break;
				case 1:
					loadText.setVisibility(View.GONE);
					loadButton.setVisibility(View.GONE);
					loadProgress.setVisibility(View.VISIBLE);
					break;
				case 3:
					loadText.setVisibility(View.VISIBLE);
					loadButton.setVisibility(View.VISIBLE);
					loadButton.setText(R.string.action_retry);
					loadProgress.setVisibility(View.GONE);
					break;
				default:
					break;
			}
			// Any nonzero mode, including one with no case above, shows the row again after mode 0
			// hid it.
			if (loadMode != 0) {
				itemView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.load_button) {
				itemListener.onLoadMore();
			}
		}
	}
}
