package com.ralritec.app.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.app.views.loading.LoadingView;

/**
 * Header laid over the top of a RecyclerView that scrolls away with the list. The list keeps room
 * for it above its first row, and the loading view is pushed below it so both stay readable.
 */
public class RecyclerViewHeader extends FrameLayout {

    private RecyclerView recyclerView;
    private LoadingView loadingView;
    private int loadingPaddingTop;

    private final RecyclerView.ItemDecoration headerSpace = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            if (position != RecyclerView.NO_POSITION && isInFirstRow(parent, position)) {
                outRect.top = getVisibleHeight();
            }
        }
    };

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            syncPosition();
        }
    };

    public RecyclerViewHeader(Context context) {
        super(context);
    }

    public RecyclerViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Call once both views exist. Attaching again moves the header to the new pair.
     */
    public void attachTo(RecyclerView recyclerView, LoadingView loadingView) {
        detach();

        this.recyclerView = recyclerView;
        this.loadingView = loadingView;

        if (loadingView != null) {
            loadingPaddingTop = loadingView.getPaddingTop();
        }

        recyclerView.addItemDecoration(headerSpace);
        recyclerView.addOnScrollListener(scrollListener);
        updateOffsets();
    }

    public void attach(RecyclerView recyclerView, LoadingView loadingView) {
        attachTo(recyclerView, loadingView);
    }

    private void detach() {
        if (recyclerView != null) {
            recyclerView.removeItemDecoration(headerSpace);
            recyclerView.removeOnScrollListener(scrollListener);
        }
        if (loadingView != null) {
            loadingView.setPadding(loadingView.getPaddingLeft(), loadingPaddingTop,
                    loadingView.getPaddingRight(), loadingView.getPaddingBottom());
        }
        recyclerView = null;
        loadingView = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h != oldh) {
            // Posted, because the list may not be re-laid out from inside this layout pass.
            post(this::updateOffsets);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        boolean changed = visibility != getVisibility();
        super.setVisibility(visibility);
        if (changed) {
            updateOffsets();
        }
    }

    private void updateOffsets() {
        if (recyclerView != null) {
            recyclerView.invalidateItemDecorations();
            syncPosition();
        }
        if (loadingView != null) {
            loadingView.setPadding(loadingView.getPaddingLeft(), loadingPaddingTop + getVisibleHeight(),
                    loadingView.getPaddingRight(), loadingView.getPaddingBottom());
        }
    }

    /**
     * Follows the list: the header moves up by the distance the list has scrolled, so it leaves
     * with the first row and comes back with it.
     */
    private void syncPosition() {
        if (recyclerView == null) {
            return;
        }
        int offset = recyclerView.computeVerticalScrollOffset();
        setTranslationY(-Math.min(offset, getVisibleHeight()));
    }

    private int getVisibleHeight() {
        return getVisibility() == GONE ? 0 : getHeight();
    }

    private static boolean isInFirstRow(RecyclerView parent, int position) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager grid = (GridLayoutManager) layoutManager;
            return grid.getSpanSizeLookup().getSpanGroupIndex(position, grid.getSpanCount()) == 0;
        }
        return position == 0;
    }
}
