/*
 * Binds bookmarked items in a collection row and adds an offline-cache indicator driven by each
 * item's progress value. createContentHolder inflates the bookmark layout, and the holder's bind
 * first runs the shared CollectionItemViewHolder binding, then shows either a spinner or a cloud
 * icon.
 */
package com.ralritec.app.ui.learn;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.core.models.Collection;

public class BookmarkItemAdapter extends CollectionListAdapter.CollectionItemAdapter{

    @Override
    public CollectionItemViewHolder createContentHolder(ViewGroup parent, int viewType) {
        return new BookmarkItemViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_collection_item_bookmark, parent, false));
    }

    public class BookmarkItemViewHolder extends CollectionItemViewHolder {

        private ImageView cacheStatusView;
        private ProgressBar cacheProgressBar;

        public BookmarkItemViewHolder(View itemView) {
            super(itemView);
            cacheStatusView = itemView.findViewById(R.id.cache_status);
            cacheProgressBar = itemView.findViewById(R.id.cache_progress);
        }

        @Override
        public void bind(Collection.Item item) {
            super.bind(item);

            // progress carries the offline cache state: -42.05 downloading, -42.1 cached, 0 unknown
            if(item.getProgress() == -42.05F) {
                cacheStatusView.setVisibility(View.GONE);
                cacheProgressBar.setVisibility(View.VISIBLE);
            } else {
                cacheProgressBar.setVisibility(View.GONE);
                if(item.getProgress() == 0.0F) {
                    cacheStatusView.setVisibility(View.GONE);
                } else {
                    cacheStatusView.setVisibility(View.VISIBLE);
                    cacheStatusView.setImageResource(item.getProgress() == -42.1F
                            ? R.drawable.ic_cloud_done_black_48dp : R.drawable.ic_cloud_queue_black_48dp);
                }
            }
            // The accent tint is applied on every bind, even when the icon is hidden, so a
            // recycled holder always carries the current theme color.
            cacheStatusView.setColorFilter(ColorUtils.resolveThemeColor(cacheStatusView.getContext(), R.attr.colorAccent), PorterDuff.Mode.SRC_IN);
        }
    }
}
