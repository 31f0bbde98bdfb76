/*
 * Shows connected accounts in a RecyclerView, one row per ConnectedAccount with an avatar and a
 * name. Each AccountViewHolder listens for clicks on its row container and on its disconnect
 * button. It reports them to the adapter through RecyclerItemListener, passing itself rather than
 * an account. The adapter turns the holder into its current adapter position and forwards the
 * matching account to the OnAccountActionListener given at construction. setAccounts replaces the
 * whole list and rebinds every row.
 */
package com.ralritec.app.ui.accounts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ralritec.R;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.app.views.AvatarDrawable;
import com.ralritec.core.models.ConnectedAccount;

import java.util.ArrayList;
import java.util.List;

public class ConnectedAccountsAdapter extends RecyclerView.Adapter<ConnectedAccountsAdapter.AccountViewHolder> implements RecyclerItemListener {

    /**
     * Receives the account behind a row, which the adapter resolves from the clicked holder's
     * position.
     */
    public interface OnAccountActionListener {
        void onAccountSelected(ConnectedAccount account);
        void onAccountDisconnect(ConnectedAccount account);
    }

    /**
     * Keeps the list passed to setAccounts by reference, with no copy. It starts empty, so
     * getItemCount is 0 before any data arrives.
     */
    private List<ConnectedAccount> accounts = new ArrayList<>();
    private OnAccountActionListener listener;

    public ConnectedAccountsAdapter(OnAccountActionListener listener) {
        this.listener = listener;
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_connected_account, parent, false);
        return new AccountViewHolder(itemView, this);
    }

    @Override
    public void onBindViewHolder(AccountViewHolder holder, int position) {
        holder.bind(accounts.get(position));
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    public void setAccounts(List<ConnectedAccount> accounts) {
        this.accounts = accounts;
        notifyDataSetChanged();
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder v) {
        // The position is read when the click happens, so it matches the current list.
        // NO_POSITION, which RecyclerView reports while an update is pending or after the row is
        // gone, drops the click.
        int position = v.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        listener.onAccountSelected(accounts.get(position));
    }

    @Override
    public void onDisconnectClick(RecyclerView.ViewHolder v) {
        int position = v.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        listener.onAccountDisconnect(accounts.get(position));
    }

    public static class AccountViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RecyclerItemListener listener;
        private SimpleDraweeView avatarView;
        private TextView nameView;

        /**
         * Looks up the views once per holder. The disconnect button and the row container both
         * send clicks to onClick, which tells them apart by view id.
         */
        AccountViewHolder(View itemView, RecyclerItemListener listener) {
            super(itemView);
            this.listener = listener;
            this.avatarView = (SimpleDraweeView)itemView.findViewById(R.id.account_avatar);
            this.nameView = (TextView)itemView.findViewById(R.id.account_name);

            itemView.findViewById(R.id.account_disconnect_button).setOnClickListener(this);
            itemView.findViewById(R.id.container).setOnClickListener(this);
        }

        public void bind(ConnectedAccount account) {
            // With no avatar URI, the image is a drawable built from AvatarDraweeView.initials and
            // colorForName of the account name. Otherwise the URI is loaded into the
            // SimpleDraweeView.
            if (account.getAvatar() == null) {
                AvatarDrawable avatarDrawable = new AvatarDrawable(AvatarDraweeView.initials(account.getName()), AvatarDraweeView.colorForName(account.getName()));
                avatarView.setImageDrawable(avatarDrawable);
            } else {
                avatarView.setImageURI(account.getAvatar());
            }
            nameView.setText(account.getName());
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.container) {
                listener.onItemClick(this);
            } else if (v.getId() == R.id.account_disconnect_button) {
                listener.onDisconnectClick(this);
            }
        }
    }
}
