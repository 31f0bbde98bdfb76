// Server stand-in: messenger conversations, messages and groups (REST) of the stand-in backend. Not part of the app.
package com.ralritec.stubserver;

final class MessengerActions {
    private MessengerActions() {
    }

    static void register(StubServer server) {
    }
}
