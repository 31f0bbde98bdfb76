/*
 * Backs an autocomplete dropdown with a list of profiles that the caller replaces through setItems
 * or empties through clear, and each change refreshes the dropdown at once. The filter does no
 * matching of its own: performFiltering hands back the current list and publishResults only asks
 * the dropdown to redraw, so the rows always mirror items. Each row is the platform's one-line
 * dropdown layout showing the profile's name.
 */
package com.ralritec.app.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ralritec.core.models.Profile;
import com.ralritec.core.models.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions shown under MentionAutoComlateView. The server already matched the users to the
 * typed name, so the filter keeps every item.
 */
class MentionAdapter extends BaseAdapter implements Filterable {
	private final List<Profile> items = new ArrayList<>();

	private final Filter filter = new Filter() {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			// This is the live list itself, not a copy, and publishResults never reads it, so the
			// rows still come from items.
			results.values = items;
			results.count = items.size();
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			notifyDataSetChanged();
		}

		@Override
		public CharSequence convertResultToString(Object resultValue) {
			// The text put into the input when a row is picked: the name for a User, otherwise
			// whatever the base Filter gives.
			return resultValue instanceof User ? ((User) resultValue).getName() : super.convertResultToString(resultValue);
		}
	};

	public void setItems(List<Profile> users) {
		// Cleared first, so a null list empties the dropdown instead of keeping the old rows.
		items.clear();
		if (users != null) {
			items.addAll(users);
		}
		notifyDataSetChanged();
	}

	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
		}
		((TextView) view).setText(items.get(position).getName());
		return view;
	}

	@Override
	public Filter getFilter() {
		return filter;
	}
}
