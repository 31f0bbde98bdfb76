/*
 * Callback interface that receives a RecyclerView view holder through onHolderBound.
 */
package com.ralritec.app.ui.common;

import androidx.recyclerview.widget.RecyclerView;

public interface RecyclerHolderListener {
    void onHolderBound(RecyclerView.ViewHolder holder);
}
