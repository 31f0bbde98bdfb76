/*
 * RecyclerView adapter that lays sections out as one flat list, each section taking a header row
 * followed by its items. Each section caches its startPosition, and totalRows holds the sum of all
 * rows. Add, remove and move keep these in step and send fine-grained notifications.
 * deferNotifications suppresses the notifications from add, remove and clear until
 * resumeNotifications sends one full refresh. moveItem and recalculatePositions always notify.
 * After section items change outside these methods, recalculatePositions must be called to rebuild
 * the cached positions.
 */
package com.ralritec.app.ui.base;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class SectionedAdapter<VH extends RecyclerView.ViewHolder>
		extends RecyclerView.Adapter<VH> {

	private ArrayList<Section> sections =
			new ArrayList<>();

	private int totalRows;

	private boolean notifyDeferred;

	public void addSection (
			Section<?> section) {

		// set section starting position

		sections.add (
				section);

		// A section starts at the current row total. For example, adding sections of 2 and 0 items
		// gives starts 0 and 3 and a total of 4 rows.
		section.startPosition =
				totalRows;

		// The empty flag is only ever set to true here. It is cleared only by moveItem.
		if (section.getItems ().size () == 0)
			section.empty = true;

		// update item count

		int cnt =
				section.getItems ().size () + 1;

		totalRows +=
				cnt;

		// notify listeners of the inserted range

		if (! notifyDeferred) {

			notifyItemRangeInserted (
					section.startPosition,
					cnt);

		}

	}

	public void clearSections () {

		sections.clear ();
		totalRows = 0;

		// notify listeners of the whole data change

		if (! notifyDeferred) {
			notifyDataSetChanged ();
		}

	}

	/**
	 * Sends a single full refresh only if notifications were deferred.
	 */
	protected void resumeNotifications () {

		if (notifyDeferred) {

			notifyDeferred = false;

			notifyDataSetChanged ();

		}

	}

	/**
	 * Linear scan over the sections: the header position returns the Section itself, and item rows
	 * return items.get(position - start - 1). For example, in a section starting at 3, position 5
	 * returns item 1. Positions past the end return null.
	 */
	@SuppressWarnings ("unchecked")
	public Object getItemAt (
			int position) {

		// loop through sections and match

		for (Section<?> thisSection
				: sections) {

			// section header

			if (position == thisSection.startPosition) {

				return thisSection;

			}

			// section item

			if (position > thisSection.startPosition
					&& position <= thisSection.startPosition
							 + thisSection.getItems ().size ()) {

				return thisSection.getItems ().get (
						position
							- thisSection.startPosition
							- 1);

			}

		}

		// not found for this position

		return null;

	}

	public List<Section> getSections () {

		return sections;

	}

	// total number of rows

	@Override
	public int getItemCount () {

		return totalRows;

	}

	// view type: 1 for section headers, 2 for items

	@Override
	public int getItemViewType (
			int position) {

		return getItemAt (
				position)
						instanceof Section
							? 1
							: 2;

	}

	/**
	 * Rebuilds every start position from the current section order and item counts, then refreshes
	 * everything.
	 */
	protected void recalculatePositions () {

		// update positions according to new order of sections

		totalRows = 0;

		for (Section<?> thisSection
				: getSections ()) {

			thisSection.startPosition =
					totalRows;

			if (thisSection.getItems ().size () == 0) {

				thisSection.empty = true;

			}

			totalRows += 1;

			totalRows +=
					thisSection.getItems ().size ();

		}

		notifyDataSetChanged ();

	}

	/**
	 * Does nothing unless the item is found and the target is a different, non-null section. If
	 * several sections hold the item, the last one found is used.
	 */
	public void moveItem (
			Object item,
			Section targetSection,
			int index) {

		Section matchingSection = null;

		for (Section section
				: sections) {

			if (section.getItems ().indexOf (
					item) != -1) {

				matchingSection = section;

			}

		}

		if (matchingSection != null
				&& targetSection != null
				&& matchingSection != targetSection) {

			// The old position is computed before removal, while the item's index is still valid.
			int oldPosition =
					matchingSection.startPosition
					+ 1
					+ matchingSection.getItems ().indexOf (
							item);

			matchingSection
					.getItems ().remove (
					item);

			targetSection
					.getItems ().add (
					index,
					item);

			// Moving toward an earlier section shifts the sections in between by +1, and moving
			// toward a later one by -1. For example, moving from section 0 to section 2 moves the
			// starts of sections 1 and 2 up by one.
			int direction =
					matchingSection.startPosition
					>= targetSection.startPosition
						? 1
						: -1;

			int sourceIndex =
					getSections ().indexOf (
							matchingSection);

			int targetIndex =
					getSections ().indexOf (
							targetSection);

			if (sourceIndex > targetIndex) {

				// These three lines swap the two indices without a temporary, so the loop always
				// walks from the lower index up to the higher one.
				sourceIndex += targetIndex;
				targetIndex = sourceIndex - targetIndex;
				sourceIndex = sourceIndex - targetIndex;

			}

			for (int i = sourceIndex + 1;
					i <= targetIndex;
					i++) {

				getSections ()
					.get (i)
					.startPosition +=
						direction;

			}

			// notify listeners of the moved item

			notifyItemMoved (
					oldPosition,
					targetSection.startPosition
					+ 1
					+ index);

			// refresh the headers whose empty state changed

			if (matchingSection.getItems ().size () == 0) {

				matchingSection.empty = true;

				notifyItemChanged (
						matchingSection.startPosition);

			}

			if (targetSection.getItems ().size () == 1) {

				targetSection.empty = false;

				notifyItemChanged (
						targetSection.startPosition);

			}

		}

	}

	public void removeLastSection () {

		if (! sections.isEmpty ()) {
			removeSection (sections.get (sections.size () - 1));
		}

	}

	public void removeSection (Section section) {

		// find section

		int sectionPosition =
				sections.indexOf (
						section);

		if (sectionPosition == -1)
			return;

		// get section item count

		int cnt =
				section.getItems ().size () + 1;

		// remove section

		sections.remove (
				section);

		// cnt includes the header row, so it is at least 1.
		if (cnt == 0)
			return;

		totalRows -= cnt;

		// adjust remaining positions

		for (int i = sectionPosition; i < sections.size (); i++) {
			// Later sections shift up by the removed row count. The removed section keeps its old
			// start, which is then used for the notification.
			sections.get (i).startPosition -= cnt;
		}

		// notify listeners of the removed range

		if (! notifyDeferred) {

			notifyItemRangeRemoved (
				section.startPosition,
				cnt);

		}

	}

	protected void deferNotifications () {

		notifyDeferred = true;

	}

	/**
	 * Subclasses supply the item list. startPosition is owned and updated by the adapter.
	 */
	public static abstract class Section<T> {

		public int startPosition;

		public boolean empty;

		public int getStartPosition () {

			return startPosition;

		}

		public abstract List<T> getItems ();

	}

}
