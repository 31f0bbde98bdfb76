// Stand-in for ChipsLayoutManager: lays items out left to right in rows that wrap, scrolling vertically. Row strategy 1
// (fill view) spreads a row's spare width between its items; the item gravity places an item vertically in its row.
// Only horizontal rows (orientation 1), the layout this app asks for. Only the members this app calls.
package com.beloo.widget.chipslayoutmanager;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.gravity.CustomGravityResolver;
import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;

import java.util.ArrayList;
import java.util.List;

public class ChipsLayoutManager extends RecyclerView.LayoutManager {

    private static final int HORIZONTAL = 1;
    private static final int STRATEGY_FILL_VIEW = 1;

    private IChildGravityResolver gravityResolver = new CustomGravityResolver(Gravity.CENTER_VERTICAL);
    private int rowStrategy = 0;
    private int scrollOffset = 0;
    private int contentHeight = 0;

    private ChipsLayoutManager() {
    }

    public static Builder newBuilder(Context context) {
        return new ChipsLayoutManager().new Builder();
    }

    public class Builder {

        public Builder setGravityResolver(IChildGravityResolver resolver) {
            gravityResolver = resolver;
            return this;
        }

        public Builder setOrientation(int orientation) {
            // Any orientation but horizontal throws in this stub, while the library's
            // ChipsLayoutManager can also lay items out in vertical columns.
            if (orientation != HORIZONTAL) {
                throw new IllegalArgumentException("Only horizontal rows are supported");
            }
            return this;
        }

        public Builder setRowStrategy(int strategy) {
            rowStrategy = strategy;
            return this;
        }

        public ChipsLayoutManager build() {
            return ChipsLayoutManager.this;
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int itemCount = state.getItemCount();
        if (itemCount == 0) {
            contentHeight = 0;
            scrollOffset = 0;
            return;
        }
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int rowTop = getPaddingTop();
        List<View> row = new ArrayList<>();
        List<Integer> rowPositions = new ArrayList<>();
        int rowWidth = 0;
        // This stub creates, measures and places a view for every item on each layout and recycles
        // none while scrolling, whereas the library's manager keeps only the views in sight
        // attached.
        for (int position = 0; position < itemCount; position++) {
            View view = recycler.getViewForPosition(position);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            int width = getDecoratedMeasuredWidth(view);
            if (!row.isEmpty() && left + rowWidth + width > right) {
                rowTop += layoutRow(row, rowPositions, rowTop, left, right, rowWidth);
                row.clear();
                rowPositions.clear();
                rowWidth = 0;
            }
            row.add(view);
            rowPositions.add(position);
            rowWidth += width;
        }
        rowTop += layoutRow(row, rowPositions, rowTop, left, right, rowWidth);
        contentHeight = rowTop + getPaddingBottom();
        scrollOffset = Math.max(0, Math.min(scrollOffset, contentHeight - getHeight()));
        offsetChildrenVertical(-scrollOffset);
    }

    /** Places one row at rowTop and returns its height. */
    private int layoutRow(List<View> row, List<Integer> positions, int rowTop, int left, int right, int rowWidth) {
        int rowHeight = 0;
        for (View view : row) {
            rowHeight = Math.max(rowHeight, getDecoratedMeasuredHeight(view));
        }
        int gap = 0;
        if (rowStrategy == STRATEGY_FILL_VIEW && row.size() > 1) {
            gap = Math.max(0, (right - left - rowWidth) / (row.size() - 1));
        }
        int x = left;
        for (int i = 0; i < row.size(); i++) {
            View view = row.get(i);
            int width = getDecoratedMeasuredWidth(view);
            int height = getDecoratedMeasuredHeight(view);
            int vertical = gravityResolver.getItemGravity(positions.get(i)) & Gravity.VERTICAL_GRAVITY_MASK;
            int top = rowTop;
            if (vertical == Gravity.CENTER_VERTICAL) {
                top = rowTop + (rowHeight - height) / 2;
            } else if (vertical == Gravity.BOTTOM) {
                top = rowTop + rowHeight - height;
            }
            layoutDecoratedWithMargins(view, x, top, x + width, top + height);
            x += width + gap;
        }
        return rowHeight;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int maxOffset = Math.max(0, contentHeight - getHeight());
        int target = Math.max(0, Math.min(scrollOffset + dy, maxOffset));
        int consumed = target - scrollOffset;
        scrollOffset = target;
        offsetChildrenVertical(-consumed);
        return consumed;
    }
}
