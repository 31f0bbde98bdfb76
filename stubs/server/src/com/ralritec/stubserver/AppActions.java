// Server stand-in: app configuration, popup, notification and device actions of the stand-in
// backend. Not part of the app.
package com.ralritec.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static com.ralritec.stubserver.StubServer.FAULT_NOT_FOUND;

/**
 * GetUiConfiguration, GetAvailableFeatures, GetPopupLocations, GetPopup, MarkPopupShown,
 * Profile/GetNotifications, Profile/GetUnseenNotificationCount, Profile/MarkNotificationsSeen,
 * Profile/MarkNotificationsClicked, RegisterPushNotificationID, RegisterInstallReferrer,
 * SetDeviceLocation, AddTrackingData, NotifyPushClicked, AddAdImpression, Profile/AddPostImpression and
 * SendFeedback.
 */
final class AppActions {
    private AppActions() {
    }

    static void register(StubServer server) {
        server.action("GetUiConfiguration", call -> {
            JsonObject result = new JsonObject();
            result.add("uiConfiguration", call.state.app.getAsJsonObject("uiConfiguration").deepCopy());
            return result;
        });
        server.action("GetAvailableFeatures", call -> {
            JsonArray features = call.state.copyOf("features");
            // Setting a learning goal is offered until one is set.
            State.Account user = call.user();
            Integer goal = user != null ? user.learnGoal : call.session.learnGoal;
            if (goal != null) {
                features.remove(new JsonPrimitive("set_learn_goal"));
            }
            JsonObject result = new JsonObject();
            result.add("features", features);
            return result;
        });
        server.action("GetPopupLocations", call -> {
            Set<String> locations = new LinkedHashSet<>();
            for (JsonObject popup : unshownPopups(call)) {
                locations.add(popup.get("location").getAsString());
            }
            JsonArray list = new JsonArray();
            locations.forEach(list::add);
            JsonObject result = new JsonObject();
            result.add("popupLocations", list);
            return result;
        });
        server.action("GetPopup", call -> {
            String location = call.str("location");
            JsonObject result = new JsonObject();
            for (JsonObject popup : unshownPopups(call)) {
                if (popup.get("location").getAsString().equals(location)) {
                    JsonObject copy = popup.deepCopy();
                    copy.remove("location");
                    result.add("popup", copy);
                    break;
                }
            }
            return result;
        });
        server.action("MarkPopupShown", call -> {
            int id = call.integer("popupId", 0);
            for (JsonElement popup : call.state.app.getAsJsonArray("popups")) {
                if (popup.getAsJsonObject().get("id").getAsInt() == id) {
                    call.shownPopups().add(id);
                    return null;
                }
            }
            throw StubServer.Fault.of(FAULT_NOT_FOUND);
        });
        server.action("Profile/GetNotifications", AppActions::getNotifications);
        server.action("Profile/GetUnseenNotificationCount", call -> {
            int userId = call.requireUser().id;
            int count = 0;
            for (State.Notification notification : call.state.notifications) {
                if (notification.userId == userId && !notification.isSeen) {
                    count++;
                }
            }
            JsonObject result = new JsonObject();
            result.addProperty("count", count);
            return result;
        });
        server.action("Profile/MarkNotificationsSeen", call -> {
            for (State.Notification notification : selected(call)) {
                notification.isSeen = true;
            }
            return null;
        });
        server.action("Profile/MarkNotificationsClicked", call -> {
            for (State.Notification notification : selected(call)) {
                notification.isSeen = true;
                notification.isClicked = true;
            }
            return null;
        });
        server.action("RegisterPushNotificationID", call -> {
            String pushId = call.str("pushId");
            if (pushId == null || pushId.isEmpty()) {
                throw StubServer.Fault.of(FAULT_NOT_FOUND);
            }
            call.requireUser().pushIds.add(pushId);
            return null;
        });
        server.action("RegisterInstallReferrer", call -> {
            String referrer = call.str("referrer");
            if (referrer == null || referrer.isEmpty()) {
                throw StubServer.Fault.of(FAULT_NOT_FOUND);
            }
            call.state.installReferrers.add(referrer);
            return null;
        });
        server.action("SetDeviceLocation", call -> {
            State.Account user = call.requireUser();
            if (!call.has("latitude") || !call.has("longitude")) {
                throw StubServer.Fault.of(FAULT_NOT_FOUND);
            }
            user.latitude = call.params.get("latitude").getAsDouble();
            user.longitude = call.params.get("longitude").getAsDouble();
            return null;
        });
        server.action("AddTrackingData", call -> {
            if (!call.has("actions")) {
                throw StubServer.Fault.of(FAULT_NOT_FOUND);
            }
            call.state.trackingData.add(call.params.get("actions"));
            return null;
        });
        server.action("NotifyPushClicked", AppActions::recordEvent);
        server.action("AddAdImpression", AppActions::recordEvent);
        server.action("Profile/AddPostImpression", AppActions::recordEvent);
        server.action("SendFeedback", call -> {
            String message = call.str("message");
            if (message == null || message.trim().isEmpty()) {
                throw StubServer.Fault.of(FAULT_NOT_FOUND);
            }
            return recordEvent(call);
        });
    }

    private static Object recordEvent(StubServer.Call call) {
        JsonObject event = call.params.deepCopy();
        event.addProperty("action", call.action);
        State.Account user = call.user();
        event.addProperty("userId", user != null ? user.id : 0);
        call.state.events.add(event);
        return null;
    }

    private static List<JsonObject> unshownPopups(StubServer.Call call) {
        Set<Integer> shown = call.shownPopups();
        List<JsonObject> popups = new ArrayList<>();
        for (JsonElement element : call.state.app.getAsJsonArray("popups")) {
            JsonObject popup = element.getAsJsonObject();
            if (!shown.contains(popup.get("id").getAsInt())) {
                popups.add(popup);
            }
        }
        return popups;
    }

    /**
     * The user's notifications named by "ids", those up to "fromId", or all of them.
     */
    private static List<State.Notification> selected(StubServer.Call call) {
        int userId = call.requireUser().id;
        Set<Integer> ids = null;
        if (call.has("ids")) {
            ids = new HashSet<>();
            for (JsonElement id : call.params.getAsJsonArray("ids")) {
                ids.add(id.getAsInt());
            }
        }
        int fromId = call.integer("fromId", Integer.MAX_VALUE);
        List<State.Notification> list = new ArrayList<>();
        for (State.Notification notification : call.state.notifications) {
            if (notification.userId == userId && (ids != null ? ids.contains(notification.id) : notification.id <= fromId)) {
                list.add(notification);
            }
        }
        return list;
    }

    /**
     * The newest notifications first, older than fromId when given, at most count.
     */
    private static Object getNotifications(StubServer.Call call) {
        State state = call.state;
        State.Account user = call.requireUser();
        int fromId = call.integer("fromId", Integer.MAX_VALUE);
        int count = call.integer("count", 20);
        JsonArray list = new JsonArray();
        for (int i = state.notifications.size() - 1; i >= 0 && list.size() < count; i--) {
            State.Notification notification = state.notifications.get(i);
            if (notification.userId != user.id || notification.id >= fromId) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", notification.id);
            item.addProperty("type", notification.type);
            // Every notification is its own group: the app merges only items sharing a group id.
            item.addProperty("groupId", notification.type + "-" + notification.id);
            item.addProperty("userId", notification.userId);
            item.add("user", state.userJson(user));
            State.Account actor = notification.actionUserId != null ? state.accounts.get(notification.actionUserId) : null;
            if (actor != null) {
                JsonObject actionUser = state.userJson(actor);
                actionUser.remove("email");
                item.add("actionUser", actionUser);
            }
            item.addProperty("title", notification.title);
            item.addProperty("message", notification.message);
            item.addProperty("date", StubServer.DateAdapter.format(notification.date));
            item.addProperty("isSeen", notification.isSeen);
            item.addProperty("isClicked", notification.isClicked);
            list.add(item);
        }
        JsonObject result = new JsonObject();
        result.add("notifications", list);
        result.addProperty("count", list.size());
        return result;
    }
}
