/*
 * Shows search results in a list that has a load-more footer from the base adapter. Each row shows
 * one SearchItem with its name, an optional info line, an optional image and a divider. The host
 * pushes results in with setItems, and a row click hands that row's item back through
 * SearchResultListener. Whether icons show is fixed at construction, and the placeholder icon is
 * read as each holder is created.
 */
package com.ralritec.app.ui.profile.common.search;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ralritec.R;
import com.ralritec.app.ui.base.LoadMoreAdapter;
import com.ralritec.app.ui.feed.cards.AbstractFeedHolder;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.core.models.SearchItem;

import java.util.List;

public class SearchAdapter extends LoadMoreAdapter<SearchAdapter.SearchItemViewHolder> {
    /**
     * Null until setItems is first called, and a null list counts as zero rows.
     */
    private List<? extends SearchItem> items;
    private SearchResultListener listener;
    private boolean showIcons;
    /**
     * Null means rows get no tinted placeholder. It is read in createContentHolder, so setIconRes
     * only affects holders created after the call.
     */
    private Integer iconRes = null;

    @Override
    protected void onLoadMore() {

    }

    public SearchAdapter(boolean showIcons, SearchResultListener listener) {
        super();
        this.showIcons = showIcons;
        this.listener = listener;
    }

    @Override
    public int getContentCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindContent(SearchItemViewHolder holder, int position) {
        holder.onBind(items.get(position));
        // Only the last row drops its divider. onBind has just made the divider visible again, so
        // a recycled holder that was last before does not keep a hidden divider.
        if (position == getContentCount() - 1) {
            holder.hideDivider();
        }
    }

    @NonNull
    @Override
    public SearchItemViewHolder createContentHolder(@NonNull ViewGroup parent, int viewType) {
        if (iconRes != null) {
            return new SearchItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search, parent, false), iconRes);
        } else {
            return new SearchItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search, parent, false));
        }
    }

    public interface SearchResultListener {
        void onSearchItemSelected(SearchItem item);
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    /**
     * Replaces the whole list and redraws every row; the list is kept by reference.
     */
    public void setItems(List<? extends SearchItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    class SearchItemViewHolder extends AbstractFeedHolder implements View.OnClickListener {
        private SearchItem item;
        private SimpleDraweeView icon;
        private TextView name;
        private TextView info;
        private View divider;

        private void hideDivider() {
            divider.setVisibility(View.GONE);
        }

        private void bindViews() {
            icon = itemView.findViewById(R.id.search_icon_drawee_view);
            name = itemView.findViewById(R.id.search_name_text);
            info = itemView.findViewById(R.id.search_info_text);
            divider = itemView.findViewById(R.id.search_item_divider);

            itemView.setOnClickListener(this);

            // When icons are off, the divider's left margin is zeroed so that it starts at the
            // row's left edge.
            icon.setVisibility(showIcons ? View.VISIBLE : View.GONE);
            if (!showIcons) {
                ((ViewGroup.MarginLayoutParams) divider.getLayoutParams()).leftMargin = 0;
            }
        }

        @Override
        public void onBind(Object o) {
            item = (SearchItem) o;
            name.setText(item.getSearchItemName());
            divider.setVisibility(View.VISIBLE);

            // The info line is hidden only for null info; an empty string still shows the line.
            if (item.getSearchItemInfo() == null) {
                info.setVisibility(View.GONE);
            } else {
                info.setVisibility(View.VISIBLE);
                info.setText(item.getSearchItemInfo());
            }

            if (showIcons) {
                // The placeholder set in the constructor stays visible until this image loads.
                icon.setImageURI(item.getSearchItemImageUrl());
            }
        }

        @Override
        public void onClick(View v) {
            // Sends the item last bound to this holder, so a recycled row reports its current
            // item.
            listener.onSearchItemSelected(item);
        }

        private SearchItemViewHolder(View itemView, @DrawableRes int iconRes) {
            super(itemView);
            bindViews();
            // The drawable is tinted with the theme's secondary text colour and then set as the
            // image placeholder.
            Drawable drawable = icon.getResources().getDrawable(iconRes);
            ColorUtils.tintDrawables(icon.getContext(), R.attr.textColorSecondary, drawable);
            icon.getHierarchy().setPlaceholderImage(drawable);
        }

        private SearchItemViewHolder(View itemView) {
            super(itemView);
            bindViews();
        }
    }
}
