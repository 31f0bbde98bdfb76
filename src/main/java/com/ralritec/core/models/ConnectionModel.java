package com.ralritec.core.models;

/**
 * Network state: type 0 when offline, 1 on Wi-Fi and 2 on mobile data.
 */
public class ConnectionModel {
    private int type;
    private boolean isConnected;

    public ConnectionModel(int type, boolean isConnected) {
        this.type = type;
        this.isConnected = isConnected;
    }

    public int getType() {
        return type;
    }

    public boolean getIsConnected() {
        return isConnected;
    }
}
