/*
 * Provides a RecyclerView adapter that appends one footer row after the subclass's content rows.
 * Subclasses supply the content count, holders, binding and onLoadMore. The adapter adds the
 * footer slot to the item count, creates and binds the footer holder itself, and wires the
 * footer's button to onLoadMore. setLoadingMode switches the footer between hidden, progress,
 * load-button and retry states and notifies the footer slot so the list updates it.
 */
package com.ralritec.app.ui.base;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;

/**
 * <p>RecyclerView adapter that automatically creates a load more view holders and can switch across different
 * loading modes.
 *
 * </p>
 *
 */
public abstract class LoadMoreAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts at MODE_HIDDEN (0), so no footer row exists until a visible mode is set.
     */
    private int loadingMode = 0;

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The footer view type must match the value getItemViewType() returns. Content always gets view type 0,
        // so subclasses never receive this value in createContentHolder.
        if (viewType == -2147483606) {
            // The footer holder receives loadMoreAction, so its button calls the subclass's
            // onLoadMore.
            return new LoadMoreViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_feed_load_more, parent, false), loadMoreAction);
        }
        return createContentHolder(parent, viewType);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LoadMoreViewHolder) {
            ((LoadMoreViewHolder)holder).bindState(loadingMode);
        } else {
            // Any holder that is not the footer is assumed to come from createContentHolder; the
            // unchecked cast fails at use if it did not.
            onBindContent((VH) holder, position);
        }
    }

    /**
     * The footer slot is at index getContentCount() and is counted by getItemCount() only while not hidden.
     * Entering hidden, leaving hidden, and switching between visible modes each notify that slot
     * differently. Repeating the current mode notifies nothing.
     */
    public void setLoadingMode(int mode) {
        if (mode == loadingMode) return;
        Log.i("SETLOADINGMODE", "m:" + mode);
        int prev = loadingMode;
        // The mode is stored before notifying, so getItemCount already reflects it when
        // RecyclerView reacts. With 20 content rows, progress to hidden drops the count from 21 to
        // 20 and removes position 20; hidden to retry raises it to 21 and inserts at 20; progress
        // to retry rebinds position 20.
        loadingMode = mode;
        if (mode == LoadMoreViewHolder.MODE_HIDDEN) {
            notifyItemRemoved(getContentCount());
        } else if (prev == LoadMoreViewHolder.MODE_HIDDEN) {
            notifyItemInserted(getContentCount());
        } else {
            notifyItemChanged(getContentCount());
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == getContentCount()) {
            return -2147483606; // footer is last
        }
        return 0;
    }
    
    @Override
    public final int getItemCount() {
        // For example, 20 content rows give 21 items in any visible mode and 20 when hidden.
        return getContentCount() + (loadingMode == LoadMoreViewHolder.MODE_HIDDEN ? 0 : 1);
    }

    /**
     * Called when the footer button is tapped, in both the load and retry modes.
     */
    protected abstract void onLoadMore();

    /**
     * Must already reflect the new data when setLoadingMode notifies, since the footer's index is
     * computed from it.
     */
    public abstract int getContentCount();

    public abstract VH createContentHolder(ViewGroup parent, int viewType);

    public abstract void onBindContent(VH holder, int position);

    private interface RetryListener {
        void onRetry();
    }

    /**
     * The method reference is bound when the adapter is constructed and shared by every footer
     * holder it creates.
     */
    private RetryListener loadMoreAction = this::onLoadMore;

    private static class LoadMoreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView text;
        private Button button;
        private ProgressBar progress;
        private RetryListener listener;

        public static final int MODE_HIDDEN = 0;
        public static final int MODE_PROGRESS = 1;
        public static final int MODE_LOAD = 2;
        public static final int MODE_RETRY = 3;

        public LoadMoreViewHolder(View itemView, RetryListener listener) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.load_text);
            button = (Button) itemView.findViewById(R.id.load_button);
            progress = (ProgressBar) itemView.findViewById(R.id.load_circle);
            button.setOnClickListener(this);
            this.listener = listener;
        }

        /**
         * Each visible mode sets all three child views because a footer holder can be rebound with
         * a different mode. MODE_LOAD has no break and falls into default, which shows the row.
         * Hidden only hides the row and leaves the children unchanged; unknown values just show
         * the row.
         */
        public void bindState(int state) {
            switch (state) {
                case MODE_PROGRESS:
                    text.setVisibility(View.GONE);
                    button.setVisibility(View.GONE);
                    progress.setVisibility(View.VISIBLE);
                    itemView.setVisibility(View.VISIBLE);
                    break;
                case MODE_HIDDEN:
                    itemView.setVisibility(View.GONE);
                    break;
                case MODE_RETRY:
                    text.setVisibility(View.VISIBLE);
                    button.setVisibility(View.VISIBLE);
                    button.setText(R.string.action_retry);
                    progress.setVisibility(View.GONE);
                    itemView.setVisibility(View.VISIBLE);
                    break;
                case MODE_LOAD:
                    text.setVisibility(View.GONE);
                    button.setVisibility(View.VISIBLE);
                    button.setText(R.string.feed_load_more_button);
                    progress.setVisibility(View.GONE);
                default:
                    itemView.setVisibility(View.VISIBLE);
                    break;
            }
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.load_button:
                    // The same listener serves both the load-more and the retry label.
                    listener.onRetry();
                    break;
            }
        }
    }
}
