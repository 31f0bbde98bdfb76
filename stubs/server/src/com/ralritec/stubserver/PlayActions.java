// Server stand-in: code challenges (contests, opponents, rounds and results) of the stand-in backend. Not part of the app.
package com.ralritec.stubserver;

final class PlayActions {
    private PlayActions() {
    }

    static void register(StubServer server) {
    }
}
