/*
 * Renders one service section: its name, a nested list of its connected accounts, an empty-state
 * text, a connect button and a public-visibility switch. The holder owns a
 * ConnectedAccountsAdapter for the nested RecyclerView and acts as that adapter's
 * OnAccountActionListener. It relays account taps and disconnects to the ServiceHeaderListener.
 * Header clicks, connect clicks and switch toggles are reported with the holder itself, so the
 * listener can find the section by adapter position. bind resets every widget from the section, so
 * a recycled holder shows no leftovers.
 */
package com.ralritec.app.ui.accounts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.core.models.ConnectedAccount;

public class ServiceHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ConnectedAccountsAdapter.OnAccountActionListener, CompoundButton.OnCheckedChangeListener {
    private ConnectedAccountsAdapter accountsAdapter;
    private TextView nameView;
    private TextView emptyView;
    private Button connectButton;
    private ServiceHeaderListener listener;
    private SwitchCompat visibilitySwitch;

    /**
     * Inflates with the parent for layout params but does not attach, since RecyclerView attaches
     * item views itself.
     */
    public static ServiceHeaderViewHolder create(ViewGroup parent, ServiceHeaderListener listener) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_connected_header, parent, false);
        return new ServiceHeaderViewHolder(root, listener);
    }

    private ServiceHeaderViewHolder(View itemView, ServiceHeaderListener listener) {
        super(itemView);
        this.listener = listener;
        nameView = (TextView)itemView.findViewById(R.id.service_name);
        emptyView = (TextView)itemView.findViewById(R.id.empty_view);
        itemView.findViewById(R.id.container).setOnClickListener(this);

        visibilitySwitch = (SwitchCompat)itemView.findViewById(R.id.public_visibility_switch);
        visibilitySwitch.setOnCheckedChangeListener(this);

        connectButton = (Button)itemView.findViewById(R.id.service_connect_button);
        connectButton.setOnClickListener(this);
        RecyclerView recyclerView = (RecyclerView)itemView.findViewById(R.id.recycler_view);
        // Each holder has one nested adapter, and bind swaps in the list of whichever section the
        // holder currently shows.
        accountsAdapter = new ConnectedAccountsAdapter(this);
        recyclerView.setAdapter(accountsAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.VERTICAL, false));
    }

    public void bind(ServiceListAdapter.ServiceSection service) {
        nameView.setText(service.getName());
        accountsAdapter.setAccounts(service.getAccounts());
        // The connect button is hidden only when the service is not connected and still has
        // accounts. Connected with 2 accounts shows it, unconnected with 0 shows it, and
        // unconnected with 2 hides it.
        connectButton.setVisibility(!service.getConnected() && service.getAccounts().size() > 0 ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(service.getAccounts().size() > 0 ? View.GONE : View.VISIBLE);

        visibilitySwitch.setVisibility(service.getShowVisibilitySwitch() ? View.VISIBLE : View.GONE);
        if (service.getShowVisibilitySwitch()) {
            // The switch mirrors the first account's visibility and stays unchecked when the list
            // is empty.
            boolean checked = !service.getAccounts().isEmpty() && service.getAccounts().get(0).isVisible();
            // Update the switch without notifying the listener
            visibilitySwitch.setOnCheckedChangeListener(null);
            visibilitySwitch.setChecked(checked);
            // Reattached so that later user toggles reach onCheckedChanged again.
            visibilitySwitch.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.container) {
            listener.onHeaderClick(this);
        } else if (v.getId() == R.id.service_connect_button) {
            listener.onConnectClick(this);
        }
    }

    @Override
    public void onAccountSelected(ConnectedAccount account) {
        listener.onAccountClick(account);
    }

    @Override
    public void onAccountDisconnect(ConnectedAccount account) {
        listener.onAccountDisconnect(account);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        listener.onVisibilityChange(this, isChecked);
    }
}
