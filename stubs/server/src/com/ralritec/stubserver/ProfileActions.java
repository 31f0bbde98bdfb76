// Server stand-in: profile overview, skills, badges, projects and connected accounts of the stand-in backend. Not part of the app.
package com.ralritec.stubserver;

final class ProfileActions {
    private ProfileActions() {
    }

    static void register(StubServer server) {
    }
}
