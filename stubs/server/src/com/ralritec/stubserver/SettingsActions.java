// Server stand-in: app and account settings, avatar and feedback of the stand-in backend. Not part of the app.
package com.ralritec.stubserver;

import com.google.gson.JsonObject;

import static com.ralritec.stubserver.StubServer.FAULT_NOT_FOUND;

/**
 * UpdateAvatar (the image as the request body; stored and answered with the URL it is served at) and
 * GET /avatars/{userId}/{version}.jpg. GetSettings, UpdateSettings, UpdateProfile and RemoveAvatar are in
 * AccountActions, SendFeedback in AppActions.
 */
final class SettingsActions {
    private SettingsActions() {
    }

    static void register(StubServer server) {
        server.action("UpdateAvatar", call -> {
            State.Account user = call.requireUser();
            if (call.body == null || call.body.length == 0) {
                throw StubServer.Fault.of(FAULT_NOT_FOUND);
            }
            user.avatarImage = call.body.clone();
            user.avatarUrl = server.getServiceHost() + "avatars/" + user.id + "/" + System.nanoTime() + ".jpg";
            JsonObject result = new JsonObject();
            result.addProperty("avatarUrl", user.avatarUrl);
            return result;
        });
        server.route("GET", ".*/avatars/(\\d+)/(\\d+)\\.jpg", call -> {
            State.Account user = call.state.accounts.get(call.pathInt(0));
            if (user == null || user.avatarImage == null || user.avatarUrl == null
                    || !user.avatarUrl.endsWith("/" + call.path.get(1) + ".jpg")) {
                throw new StubServer.RestError(404, "No such avatar");
            }
            return new StubServer.Binary("image/jpeg", user.avatarImage);
        });
    }
}
