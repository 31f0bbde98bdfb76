/*
 * Inflates a "more" row for a RecyclerView and forwards a tap anywhere on it to
 * OnMoreClickListener.onMoreClick.
 */
package com.ralritec.app.ui.profile.connections;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;

public class RoundMoreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public interface OnMoreClickListener {
        void onMoreClick();
    }

    private OnMoreClickListener listener;

    private RoundMoreViewHolder(View itemView, OnMoreClickListener listener) {
        super(itemView);
        this.listener = listener;
        itemView.setOnClickListener(this);
    }

    /**
     * This is the only way to build the holder. The row is inflated without attaching it to
     * parent, because RecyclerView adds it itself.
     */
    public static RoundMoreViewHolder create(ViewGroup parent, OnMoreClickListener listener) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_round_more, parent, false);
        return new RoundMoreViewHolder(v, listener);
    }

    @Override
    public void onClick(View v) {
        listener.onMoreClick();
    }
}
