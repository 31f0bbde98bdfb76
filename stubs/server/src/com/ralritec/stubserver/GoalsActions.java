// Server stand-in: tracked time, goals, streaks, popups and the annual goal campaign of the stand-in backend. Not part of the app.
package com.ralritec.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;


/**
 * The annual goal campaign popups of goals.json (a goal poll whose choices carry their goal as JSON text), their
 * images, and the popup answers: ApplyPollResponse (a poll choice) and LogPopupAction (e.g. skipped). An answered
 * popup counts as shown, so the server names it no more. Tracked time, goal history, streak and learn goal are served
 * by LearnActions, the popup locations by AppActions.
 */
final class GoalsActions {
    private GoalsActions() {
    }

    static void register(StubServer server) {
        seed(server);
        server.action("ApplyPollResponse", call -> {
            State.Account user = call.requireUser();
            int pollId = call.integer("pollId", 0);
            int choiceId = call.integer("choiceId", 0);
            JsonObject popup = pollPopup(call.state, pollId);
            if (popup == null || !hasChoice(popup, choiceId)) {
                throw StubServer.Fault.of(StubServer.FAULT_NOT_FOUND);
            }
            user.pollAnswers.put(pollId, choiceId);
            user.shownPopups.add(popup.get("id").getAsInt());
            return null;
        });
        server.action("LogPopupAction", call -> {
            State.Account user = call.requireUser();
            int popupId = call.integer("popupId", 0);
            if (!isPopup(call.state, popupId)) {
                throw StubServer.Fault.of(StubServer.FAULT_NOT_FOUND);
            }
            user.popupActions.put(popupId, call.integer("action", 0));
            user.shownPopups.add(popupId);
            return null;
        });
        server.route("GET", ".*/goal-images/([\\w-]+)\\.png", call -> StubServer.plainImage(call.path.get(0), 400, 400));
    }

    /** Adds the campaign popups to the app's popups, each goal as a choice whose text is the goal's JSON. */
    private static void seed(StubServer server) {
        Path file = server.getState().dataDir.resolve("goals.json");
        if (!Files.isRegularFile(file)) {
            return;
        }
        JsonObject data = State.read(file);
        JsonArray popups = server.getState().app.getAsJsonArray("popups");
        for (JsonElement element : data.getAsJsonArray("popups")) {
            JsonObject popup = element.getAsJsonObject().deepCopy();
            JsonArray choices = new JsonArray();
            for (JsonElement g : popup.remove("goals").getAsJsonArray()) {
                JsonObject goal = g.getAsJsonObject();
                JsonObject choice = new JsonObject();
                choice.add("id", goal.remove("choiceId"));
                goal.addProperty("imageUrl", server.getServiceHost() + "goal-images/" + goal.remove("image").getAsString() + ".png");
                choice.addProperty("text", goal.toString());
                choices.add(choice);
            }
            popup.add("choices", choices);
            popups.add(popup);
        }
    }

    private static JsonObject pollPopup(State state, int pollId) {
        for (JsonElement element : state.app.getAsJsonArray("popups")) {
            JsonObject popup = element.getAsJsonObject();
            if (popup.has("pollId") && popup.get("pollId").getAsInt() == pollId) {
                return popup;
            }
        }
        return null;
    }

    private static boolean hasChoice(JsonObject popup, int choiceId) {
        for (JsonElement choice : popup.getAsJsonArray("choices")) {
            if (choice.getAsJsonObject().get("id").getAsInt() == choiceId) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPopup(State state, int popupId) {
        for (JsonElement element : state.app.getAsJsonArray("popups")) {
            if (element.getAsJsonObject().get("id").getAsInt() == popupId) {
                return true;
            }
        }
        return false;
    }
}
