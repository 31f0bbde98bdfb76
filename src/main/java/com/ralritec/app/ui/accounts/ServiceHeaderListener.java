/*
 * Callbacks from a service header row to its owner. Header, connect and visibility events carry
 * the holder, and account events carry the account.
 */
package com.ralritec.app.ui.accounts;

import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.core.models.ConnectedAccount;

public interface ServiceHeaderListener {
    void onHeaderClick(RecyclerView.ViewHolder v);
    void onAccountClick(ConnectedAccount account);
    void onAccountDisconnect(ConnectedAccount account);
    void onVisibilityChange(RecyclerView.ViewHolder v, boolean value);
    void onConnectClick(RecyclerView.ViewHolder v);
}
