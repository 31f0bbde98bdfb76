package app.courses.core.events;

/**
 * Posted on the default EventBus when the user's connected accounts change. updated is set when a
 * new connection was made, which asks the connection screens to refresh; a plain change (a removed
 * account or a visibility switch) leaves it unset.
 */
public class ConnectionsUpdateEvent {

    private final boolean updated;

    public ConnectionsUpdateEvent() {
        this(false);
    }

    public ConnectionsUpdateEvent(boolean updated) {
        this.updated = updated;
    }

    public boolean isUpdated() {
        return updated;
    }

    public boolean shouldRefresh() {
        return updated;
    }
}
