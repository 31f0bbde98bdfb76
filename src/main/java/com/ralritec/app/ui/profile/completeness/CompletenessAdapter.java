/*
 * Shows a profile's completeness checklist in a RecyclerView, one row per ProfileCompletenessItem
 * with a checked or unchecked icon, a title and an optional description. setItems reorders the
 * list so the first incomplete item leads. getItemCount then exposes only that leading row, unless
 * loading is on, in which case every item is listed. Rows report taps through ItemClickListener,
 * and the clickable flag decides whether complete items get a click listener at all.
 */
package com.ralritec.app.ui.profile.completeness;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.ui.feed.cards.AbstractFeedHolder;
import com.ralritec.core.models.profile.ProfileCompletenessItem;

import java.util.ArrayList;
import java.util.List;

public class CompletenessAdapter extends RecyclerView.Adapter<CompletenessAdapter.CompletenessViewHolder> {

    /**
     * Starts empty rather than null so getItemCount works before setItems. After setItems this is
     * the caller's own list object, not a copy.
     */
    private List<ProfileCompletenessItem> items;
    private ItemClickListener listener;

    private boolean loading;
    private boolean clickable = true;

    public CompletenessAdapter(ItemClickListener listener) {
        this.listener = listener;
        items = new ArrayList<>();
    }

    /**
     * The flag is copied into each holder in onCreateViewHolder, so a change only reaches holders
     * created afterwards.
     */
    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    /**
     * While true, getItemCount reports every item; while false, it reports only the leading one.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        notifyDataSetChanged();
    }

    /**
     * A null list is ignored and the current items stay. Otherwise the given list is reordered in
     * place by moveIncompleteToTop before the refresh.
     */
    public void setItems(List<ProfileCompletenessItem> items) {
        if (items == null) {
            return;
        }
        this.items = items;
        moveIncompleteToTop();
        notifyDataSetChanged();
    }

    // Moves the first incomplete item to the top of the list
    private void moveIncompleteToTop() {
        // Example: [done A, done B, open C, open D] becomes [C, A, B, D]. Only the first
        // incomplete item moves and the rest keep their order. If every item is complete, or the
        // first one is already incomplete, nothing changes.
        int i = 0;
        while (i < items.size()) {
            ProfileCompletenessItem item = items.get(i);
            if (item.isComplete()) {
                i++;
                continue;
            }
            if (i > 0) {
                ProfileCompletenessItem incomplete = items.remove(i);
                items.add(0, incomplete);
            }
            break;
        }
    }

    @Override
    public void onBindViewHolder(CompletenessViewHolder holder, int position) {
        holder.onBind(items.get(position));
    }

    @Override
    public CompletenessViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CompletenessViewHolder holder = CompletenessViewHolder.create(parent, listener);
        holder.setClickable(clickable);
        return holder;
    }

    @Override
    public int getItemCount() {
        // With items [C, A, B] and loading false this returns 1, so only C, the leading row after
        // reordering, is shown. An empty list gives 0 either way.
        if (loading || items.size() == 0) {
            return items.size();
        }
        return 1;
    }

    static class CompletenessViewHolder extends AbstractFeedHolder implements View.OnClickListener {

        private boolean clickable;

        private ItemClickListener listener;
        private ProfileCompletenessItem item;

        private View checkedIcon, uncheckedIcon, container;
        private TextView titleView, descriptionView;

        private CompletenessViewHolder(View itemView, ItemClickListener listener) {
            super(itemView);
            this.listener = listener;

            checkedIcon = itemView.findViewById(R.id.icon_checked_image_view);
            uncheckedIcon = itemView.findViewById(R.id.icon_unchecked_image_view);
            titleView = itemView.findViewById(R.id.title_text_view);
            descriptionView = itemView.findViewById(R.id.description_text_view);
            container = itemView.findViewById(R.id.container);
        }

        public static CompletenessViewHolder create(ViewGroup parent, ItemClickListener listener) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_completeness, parent, false);

            return new CompletenessViewHolder(v, listener);
        }

        void setClickable(boolean clickable) {
            this.clickable = clickable;
        }

        @Override
        public void onBind(Object data) {
            item = (ProfileCompletenessItem) data;

            // A clickable holder listens on every row; otherwise the listener is attached only for
            // incomplete items.
            if (clickable) {
                container.setOnClickListener(this);
            } else if (!item.isComplete()) {
                container.setOnClickListener(this);
            }

            uncheckedIcon.setVisibility(item.isComplete() ? View.GONE : View.VISIBLE);
            checkedIcon.setVisibility(item.isComplete() ? View.VISIBLE : View.GONE);
            // The description view is hidden when the text is null or empty.
            descriptionView.setVisibility(!TextUtils.isEmpty(item.getDescription()) ? View.VISIBLE : View.GONE);

            titleView.setText(item.getDisplayName());
            descriptionView.setText(item.getDescription());
        }

        @Override
        public void onClick(View v) {
            // item is the one set by the latest onBind, so the click reports whatever this holder
            // currently shows.
            listener.onItemClick(item);
        }
    }

    public interface ItemClickListener {
        void onItemClick(ProfileCompletenessItem item);
    }
}
