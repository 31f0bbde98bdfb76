package com.ralritec.app.ui.messenger;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;

public class LoadingViewHolder extends RecyclerView.ViewHolder {

    /**
     * Only the loading indicator stays visible. The text and button in the same layout are hidden.
     */
    public LoadingViewHolder(View itemView) {
        super(itemView);
        itemView.findViewById(R.id.load_text).setVisibility(View.GONE);
        itemView.findViewById(R.id.load_button).setVisibility(View.GONE);
    }
}
