package com.ralritec.core.web;

import com.ralritec.core.models.ConnectedAccount;

import java.util.List;

/**
 * The accounts of outside services (e.g. GitHub) connected to the user.
 */
public class ConnectionResult extends ServiceResult {
    private List<ConnectedAccount> connections;

    public List<ConnectedAccount> getConnections() {
        return connections;
    }
}
