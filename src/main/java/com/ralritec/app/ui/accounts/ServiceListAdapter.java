/*
 * Top-level list of services, with one ServiceHeaderViewHolder per ServiceSection. The adapter
 * passes itself to each holder as ServiceHeaderListener and turns holder events into
 * ServiceListListener calls. A connect click or switch toggle is resolved to its section by
 * adapter position, and an account disconnect is forwarded as onAccountAction. setSections
 * replaces the whole list and redraws it.
 */
package com.ralritec.app.ui.accounts;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.core.models.ConnectedAccount;

import java.util.ArrayList;
import java.util.List;

public class ServiceListAdapter extends RecyclerView.Adapter<ServiceHeaderViewHolder> implements ServiceHeaderListener {

    /**
     * View data for one service. Its fields are assigned only in the constructors.
     */
    public static class ServiceSection {
        private String name;
        private List<ConnectedAccount> accounts;
        private boolean connected;

        private boolean showVisibilitySwitch;

        /**
         * This form leaves showVisibilitySwitch false.
         */
        public ServiceSection(String name, List<ConnectedAccount> accounts, boolean connected) {
            this.name = name;
            this.accounts = accounts;
            this.connected = connected;
        }

        public ServiceSection(String name, List<ConnectedAccount> accounts, boolean connected, boolean showVisibilitySwitch) {
            this.name = name;
            this.accounts = accounts;
            this.connected = connected;
            // The switch is kept only when it is requested, the service is not connected and at
            // least one account exists. For example, requested, unconnected and 1 account gives
            // true, while any connected service gives false. accounts must not be null here.
            this.showVisibilitySwitch = showVisibilitySwitch && !connected && !accounts.isEmpty();
        }

        public boolean getConnected() {
            return connected;
        }

        public List<ConnectedAccount> getAccounts() {
            return accounts;
        }

        public String getName() {
            return name;
        }

        public boolean getShowVisibilitySwitch() {
            return showVisibilitySwitch;
        }
    }

    public interface ServiceListListener {
        void onAccountAction(ConnectedAccount account);
        void onConnectRequested(ServiceSection service);
        void onVisibilityChanged(ServiceSection service, boolean value);
    }

    private List<ServiceSection> sections = new ArrayList<>();
    private ServiceListListener listener;

    public ServiceListAdapter(ServiceListListener listener) {
        this.listener = listener;
    }

    @Override
    public ServiceHeaderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return ServiceHeaderViewHolder.create(parent, this);
    }

    @Override
    public void onBindViewHolder(ServiceHeaderViewHolder holder, int position) {
        holder.bind(sections.get(position));
    }

    @Override
    public int getItemCount() {
        return sections.size();
    }

    /**
     * Stores the caller's list by reference, so later changes to it are only seen after another
     * notify call.
     */
    public void setSections(List<ServiceSection> sections) {
        this.sections = sections;
        notifyDataSetChanged();
    }

    @Override
    public void onHeaderClick(RecyclerView.ViewHolder v) {
    }

    @Override
    public void onAccountClick(ConnectedAccount account) {
    }

    @Override
    public void onAccountDisconnect(ConnectedAccount account) {
        listener.onAccountAction(account);
    }

    @Override
    public void onConnectClick(RecyclerView.ViewHolder v) {
        // The position indexes the list from the last setSections call, and NO_POSITION events are
        // dropped.
        int position = v.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        listener.onConnectRequested(sections.get(position));
    }

    @Override
    public void onVisibilityChange(RecyclerView.ViewHolder v, boolean value) {
        int position = v.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        listener.onVisibilityChanged(sections.get(position), value);
    }
}
