// Server stand-in: people search, follow lists, visitors, blocking, invites, nearby learners and leaderboard of the stand-in backend. Not part of the app.
package com.ralritec.stubserver;

final class FollowActions {
    private FollowActions() {
    }

    static void register(StubServer server) {
    }
}
