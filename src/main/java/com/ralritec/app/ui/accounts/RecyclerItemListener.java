/*
 * Callbacks from a row holder to its adapter, which identify the row by its holder.
 */
package com.ralritec.app.ui.accounts;

import androidx.recyclerview.widget.RecyclerView;

public interface RecyclerItemListener {
    void onItemClick(RecyclerView.ViewHolder v);
    void onDisconnectClick(RecyclerView.ViewHolder v);
}
