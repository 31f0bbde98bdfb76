/*
 * Supplies identical placeholder rows, 20 unless changed, each inflated from a single layout
 * resource; rows carry no data, so binding does nothing. setLayoutRes must be called before the
 * RecyclerView requests its first holder, since onCreateViewHolder inflates that resource.
 */
package com.ralritec.app.views.loading;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class ShimmerAdapter extends RecyclerView.Adapter<ShimmerAdapter.ShimmerViewHolder> {

    private int itemCount = 20;
    private int layoutRes;

    @Override
    public ShimmerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        return new ShimmerViewHolder(layoutInflater, viewGroup, layoutRes);
    }

    @Override
    public void onBindViewHolder(ShimmerViewHolder shimmerViewHolder, int i) {

    }

    public void setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    /**
     * notifyDataSetChanged makes an attached list redraw with the new row count.
     */
    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    class ShimmerViewHolder extends RecyclerView.ViewHolder {

        public ShimmerViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup, int res) {
            // attachToRoot is false because the RecyclerView adds each row to itself.
            super(layoutInflater.inflate(res, viewGroup, false));
        }
    }
}
