package com.ralritec.app.ui.profile.skills;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lets skill rows be dragged but not swiped, and turns each drag into two kinds of report to
 * ItemMoveListener: every reorder step while dragging, and one drop with where the drag began and
 * where the row ended. Long press is off, so a drag starts only when the row calls
 * ItemTouchHelper.startDrag through ItemDragStarter.
 */
public class SkillItemTouchCallback extends ItemTouchHelper.Callback {

    private ItemMoveListener listener;
    /**
     * Adapter position where the current drag began, set on its first onMove; -1 between drags.
     */
    private int fromPosition = -1;
    /**
     * Last target position; stays -1 if the row never moved.
     */
    private int toPosition = -1;

    public SkillItemTouchCallback(ItemMoveListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Only type 0 (skill rows) can be dragged; the header types get no movement.
        if (viewHolder.getItemViewType() != 0) {
            return 0;
        }

        // drag action in all four directions
        return ItemTouchHelper.Callback.makeFlag(2, 15);
    }

    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    // Swiping is off (isItemViewSwipeEnabled), so a swipe never completes.
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Nothing may move onto type 1, which ManageSkillsAdapter gives the mine header, so that header
        // stays at index 0.
        if (target.getItemViewType() == 1) {
            return false;
        }
        // Only the first step records the start, so later steps do not overwrite it.
        if (fromPosition == -1) {
            fromPosition = viewHolder.getAdapterPosition();
        }
        toPosition = target.getAdapterPosition();
        // Current positions are sent so the adapter can move the row one step at a time.
        listener.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // No drop is reported if nothing moved or the last target was the start. The end position
        // is read from the holder and may be RecyclerView.NO_POSITION.
        if (fromPosition != -1 && toPosition != -1 && fromPosition != toPosition) {
            listener.onItemDrop(fromPosition, viewHolder.getAdapterPosition());
        }
        // Reset for the next drag.
        toPosition = -1;
        fromPosition = -1;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
    }

    public interface ItemMoveListener {
        void onItemMove(int fromPosition, int toPosition);

        void onItemDrop(int fromPosition, int toPosition);
    }
}
