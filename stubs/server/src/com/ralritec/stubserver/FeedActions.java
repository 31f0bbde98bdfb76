// Server stand-in: activity feed, pinned items and user posts of the stand-in backend. Not part of the app.
package com.ralritec.stubserver;

final class FeedActions {
    private FeedActions() {
    }

    static void register(StubServer server) {
    }
}
