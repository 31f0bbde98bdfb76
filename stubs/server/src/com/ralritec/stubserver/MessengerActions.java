// Server stand-in: messenger conversations, messages and groups (REST) of the stand-in backend. Not part of the app.
package com.ralritec.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The messenger service under /conversations (authenticated with the bearer token from
 * GetMessengerAccessToken): conversations stored once and seen by each participant with their own
 * status (0 active, 1 invited and not accepted, 2 blocked) and read position, messages newest
 * first, groups, message requests and the unread count. Repeated query values (ids) arrive
 * comma joined.
 */
public final class MessengerActions {
    static final int ACTIVE = 0;
    static final int PENDING = 1;
    private static final int TYPE_TEXT = 0;
    private static final int TYPE_SERVICE = 1;

    private MessengerActions() {
    }

    /**
     * All conversations, by id.
     */
    public static final class Data {
        final Map<String, Conv> conversations = new LinkedHashMap<>();
        private long counter;

        String newId() {
            return String.format(Locale.ROOT, "%08x%016x", System.currentTimeMillis() / 1000, ++counter);
        }

        /**
         * Sends a message as one account to another, as if written on another device: into the
         * conversation the two share alone, else into a new one where it is a message request.
         * Returns the conversation id.
         */
        public String send(State state, int fromUserId, int toUserId, String text) {
            synchronized (state) {
                Conv conv = findDirect(fromUserId, toUserId);
                if (conv == null) {
                    conv = new Conv(newId());
                    conv.members.put(fromUserId, new Member(fromUserId, ACTIVE));
                    conv.members.put(toUserId, new Member(toUserId, PENDING));
                    conversations.put(conv.id, conv);
                }
                conv.members.get(fromUserId).status = ACTIVE;
                conv.add(this, fromUserId, text, TYPE_TEXT);
                return conv.id;
            }
        }

        /**
         * The texts of a conversation's messages, oldest first.
         */
        public List<String> texts(State state, int userA, int userB) {
            synchronized (state) {
                List<String> texts = new ArrayList<>();
                Conv conv = findDirect(userA, userB);
                if (conv != null) {
                    for (JsonObject message : conv.messages) {
                        texts.add(message.get("text").getAsString());
                    }
                }
                return texts;
            }
        }

        /**
         * The status of the user in their conversations, by conversation name or id.
         */
        public Map<String, Integer> statuses(State state, int userId) {
            synchronized (state) {
                Map<String, Integer> statuses = new LinkedHashMap<>();
                for (Conv conv : conversations.values()) {
                    Member member = conv.members.get(userId);
                    if (member != null && !conv.hiddenFor.contains(userId)) {
                        statuses.put(conv.name != null ? conv.name : conv.id, member.status);
                    }
                }
                return statuses;
            }
        }

        Conv findDirect(int userA, int userB) {
            for (Conv conv : conversations.values()) {
                if (conv.groupId == null && conv.members.size() == 2 && conv.members.containsKey(userA)
                        && conv.members.containsKey(userB)) {
                    return conv;
                }
            }
            return null;
        }
    }

    static final class Member {
        final int userId;
        int status;
        String lastSeen;

        Member(int userId, int status) {
            this.userId = userId;
            this.status = status;
        }
    }

    static final class Conv {
        final String id;
        String groupId;
        String name;
        final Date created = new Date();
        Date lastAction = created;
        final Map<Integer, Member> members = new LinkedHashMap<>();
        final List<JsonObject> messages = new ArrayList<>();
        final Set<Integer> hiddenFor = new HashSet<>();

        Conv(String id) {
            this.id = id;
        }

        JsonObject add(Data data, int userId, String text, int type) {
            JsonObject message = new JsonObject();
            String id = data.newId();
            message.addProperty("realId", id);
            message.addProperty("localId", id);
            message.addProperty("conversationId", this.id);
            message.addProperty("userId", userId);
            message.addProperty("date", StubServer.DateAdapter.format(new Date()));
            message.addProperty("text", text);
            message.addProperty("type", type);
            message.addProperty("status", 0);
            messages.add(message);
            lastAction = new Date();
            hiddenFor.clear();
            Member sender = members.get(userId);
            if (sender != null && type == TYPE_TEXT) {
                sender.lastSeen = id;
            }
            return message;
        }

        JsonObject last() {
            return messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }

        boolean unreadBy(int userId) {
            Member member = members.get(userId);
            JsonObject last = last();
            return member != null && last != null && last.get("userId").getAsInt() != userId
                    && (member.lastSeen == null || member.lastSeen.compareTo(last.get("realId").getAsString()) < 0);
        }
    }

    static void register(StubServer server) {
        String base = "/conversations";
        server.route("POST", base + "/authenticate", call -> {
            State.Account user = call.requireUser();
            JsonObject result = new JsonObject();
            result.addProperty("accessToken", call.state.newToken(user));
            return result;
        });
        server.route("GET", base + "/notifications", call -> {
            State.Account user = call.requireUser();
            int count = 0;
            for (Conv conv : data(call).conversations.values()) {
                if (visible(conv, user.id) && conv.unreadBy(user.id)) {
                    count++;
                }
            }
            return new JsonPrimitive(count);
        });
        server.route("GET", base + "/users", MessengerActions::searchUsers);
        server.route("GET", base + "/null", call -> {
            State.Account user = call.requireUser();
            List<Integer> ids = ids(call, "participants");
            if (ids.size() == 1) {
                Conv conv = data(call).findDirect(user.id, ids.get(0));
                if (conv != null && visible(conv, user.id)) {
                    return json(call.state, conv, user.id);
                }
            }
            throw new StubServer.RestError(404, "No conversation");
        });
        server.route("GET", base, call -> {
            State.Account user = call.requireUser();
            boolean accepted = !"false".equals(call.query("isAccepted"));
            List<Conv> list = new ArrayList<>();
            for (Conv conv : data(call).conversations.values()) {
                Member member = conv.members.get(user.id);
                if (visible(conv, user.id) && (member.status == PENDING) != accepted) {
                    list.add(conv);
                }
            }
            list.sort(Comparator.comparing((Conv c) -> c.lastAction).reversed());
            int index = Math.max(0, call.queryInt("index", 0));
            int count = Math.max(0, call.queryInt("count", 20));
            JsonArray array = new JsonArray();
            for (int i = index; i < list.size() && i < index + count; i++) {
                array.add(json(call.state, list.get(i), user.id));
            }
            return array;
        });
        server.route("POST", base, call -> {
            State.Account user = call.requireUser();
            Data data = data(call);
            List<Integer> invited = ids(call, "invitedUserIds");
            invited.remove(Integer.valueOf(user.id));
            String message = call.query("message") != null ? call.query("message").trim() : "";
            String name = call.query("name") != null && !call.query("name").trim().isEmpty() ? call.query("name").trim() : null;
            if (invited.isEmpty()) {
                throw new StubServer.RestError(400, "invitedUserIds is required");
            }
            for (int id : invited) {
                if (!call.state.accounts.containsKey(id)) {
                    throw new StubServer.RestError(404, "No user " + id);
                }
            }
            Conv conv = invited.size() == 1 && name == null ? data.findDirect(user.id, invited.get(0)) : null;
            if (conv == null) {
                conv = new Conv(data.newId());
                conv.name = name;
                if (invited.size() > 1 || name != null) {
                    conv.groupId = data.newId();
                }
                conv.members.put(user.id, new Member(user.id, ACTIVE));
                for (int id : invited) {
                    conv.members.put(id, new Member(id, PENDING));
                }
                data.conversations.put(conv.id, conv);
            }
            conv.members.get(user.id).status = ACTIVE;
            if (!message.isEmpty()) {
                conv.add(data, user.id, message, TYPE_TEXT);
            }
            conv.hiddenFor.remove(user.id);
            return json(call.state, conv, user.id);
        });
        server.route("GET", base + "/([^/]+)", call -> json(call.state, member(call, false), call.requireUser().id));
        server.route("PATCH", base + "/([^/]+)", call -> {
            Conv conv = member(call, true);
            String name = call.query("name");
            conv.name = name == null || name.trim().isEmpty() ? null : name.trim();
            return null;
        });
        server.route("DELETE", base + "/([^/]+)", call -> {
            Conv conv = member(call, false);
            int userId = call.requireUser().id;
            if (conv.members.get(userId).status == PENDING) {
                conv.members.remove(userId);
            } else {
                conv.hiddenFor.add(userId);
            }
            return null;
        });
        server.route("PUT", base + "/([^/]+)/participants", call -> {
            Conv conv = member(call, true);
            State.Account user = call.requireUser();
            Data data = data(call);
            if (conv.groupId == null) {
                Conv group = new Conv(data.newId());
                group.groupId = data.newId();
                for (Member member : conv.members.values()) {
                    group.members.put(member.userId, new Member(member.userId, member.userId == user.id ? ACTIVE : PENDING));
                }
                data.conversations.put(group.id, group);
                conv = group;
            }
            for (int id : ids(call, "participants")) {
                if (!call.state.accounts.containsKey(id)) {
                    throw new StubServer.RestError(404, "No user " + id);
                }
                if (!conv.members.containsKey(id)) {
                    conv.members.put(id, new Member(id, PENDING));
                    conv.add(data, user.id, call.state.accounts.get(id).name, TYPE_SERVICE);
                }
            }
            String name = call.query("name");
            if (name != null && !name.trim().isEmpty()) {
                conv.name = name.trim();
            }
            return json(call.state, conv, user.id);
        });
        server.route("DELETE", base + "/([^/]+)/participants", call -> {
            Conv conv = member(call, false);
            State.Account user = call.requireUser();
            int removed = call.queryInt("removeUserId", user.id);
            if (conv.groupId == null || !conv.members.containsKey(removed)) {
                throw new StubServer.RestError(400, "Not a participant of a group");
            }
            if (removed != user.id && conv.members.get(user.id).status != ACTIVE) {
                throw new StubServer.RestError(403, "Not an active participant");
            }
            conv.members.remove(removed);
            conv.add(data(call), user.id, call.state.accounts.get(removed).name, TYPE_SERVICE);
            return null;
        });
        server.route("PATCH", base + "/([^/]+)/participants/(\\d+)", call -> {
            Conv conv = member(call, false);
            int userId = call.pathInt(1);
            if (userId != call.requireUser().id) {
                throw new StubServer.RestError(403, "Only the user's own status can change");
            }
            conv.members.get(userId).status = call.queryInt("participantStatus", ACTIVE);
            return null;
        });
        server.route("GET", base + "/([^/]+)/messages", call -> {
            Conv conv = member(call, false);
            int index = Math.max(0, call.queryInt("index", 0));
            int count = Math.max(0, call.queryInt("count", 20));
            JsonArray array = new JsonArray();
            for (int i = conv.messages.size() - 1 - index; i >= 0 && array.size() < count; i--) {
                array.add(conv.messages.get(i).deepCopy());
            }
            return array;
        });
        server.route("PUT", base + "/([^/]+)/messages", call -> {
            Conv conv = member(call, false);
            State.Account user = call.requireUser();
            String text = call.query("text") != null ? call.query("text").trim() : "";
            if (text.isEmpty()) {
                throw new StubServer.RestError(400, "text is required");
            }
            Member member = conv.members.get(user.id);
            if (member.status == PENDING) {
                member.status = ACTIVE;
            } else if (member.status != ACTIVE) {
                throw new StubServer.RestError(403, "The user cannot write here");
            }
            return conv.add(data(call), user.id, text, TYPE_TEXT).deepCopy();
        });
        server.route("POST", base + "/([^/]+)/messages(?:/([^/]+))?", call -> {
            Conv conv = member(call, false);
            String seen = call.path.size() > 1 && call.path.get(1) != null ? call.path.get(1)
                    : conv.last() != null ? conv.last().get("realId").getAsString() : null;
            Member member = conv.members.get(call.requireUser().id);
            if (seen != null && (member.lastSeen == null || member.lastSeen.compareTo(seen) < 0)) {
                member.lastSeen = seen;
            }
            return null;
        });
    }

    private static Data data(StubServer.RestCall call) {
        return call.state.messenger;
    }

    private static boolean visible(Conv conv, int userId) {
        return conv.members.containsKey(userId) && !conv.hiddenFor.contains(userId);
    }

    /**
     * The conversation of the path, which the user takes part in: 404 when there is none, 403 when
     * the user is not in it (or, for changes, not active in it).
     */
    private static Conv member(StubServer.RestCall call, boolean active) {
        State.Account user = call.requireUser();
        Conv conv = data(call).conversations.get(call.path.get(0));
        if (conv == null) {
            throw new StubServer.RestError(404, "No conversation " + call.path.get(0));
        }
        Member member = conv.members.get(user.id);
        if (member == null || (active && member.status != ACTIVE)) {
            throw new StubServer.RestError(403, "Not a participant");
        }
        return conv;
    }

    private static List<Integer> ids(StubServer.RestCall call, String key) {
        List<Integer> ids = new ArrayList<>();
        String value = call.query(key);
        if (value != null) {
            for (String part : value.split(",")) {
                if (!part.trim().isEmpty()) {
                    try {
                        Integer id = Integer.valueOf(part.trim());
                        if (!ids.contains(id)) {
                            ids.add(id);
                        }
                    } catch (NumberFormatException e) {
                        throw new StubServer.RestError(400, "Not a number: " + key);
                    }
                }
            }
        }
        return ids;
    }

    private static JsonObject json(State state, Conv conv, int viewerId) {
        JsonObject object = new JsonObject();
        object.addProperty("id", conv.id);
        if (conv.groupId != null) {
            object.addProperty("groupId", conv.groupId);
        }
        if (conv.name != null) {
            object.addProperty("name", conv.name);
        }
        object.addProperty("creationDate", StubServer.DateAdapter.format(conv.created));
        object.addProperty("lastActionDate", StubServer.DateAdapter.format(conv.lastAction));
        State.Account viewer = state.accounts.get(viewerId);
        boolean blocked = false;
        JsonArray participants = new JsonArray();
        for (Member member : conv.members.values()) {
            State.Account account = state.accounts.get(member.userId);
            if (conv.groupId == null && viewer != null && member.userId != viewerId
                    && (viewer.blockedUsers.contains(member.userId) || account.blockedUsers.contains(viewerId))) {
                blocked = true;
            }
            JsonObject participant = new JsonObject();
            participant.addProperty("userId", account.id);
            participant.addProperty("userName", account.name);
            if (account.avatarUrl != null) {
                participant.addProperty("avatarUrl", account.avatarUrl);
            }
            participant.addProperty("level", state.levelFor(account.xp));
            participant.addProperty("xp", account.xp);
            participant.addProperty("accessLevel", account.accessLevel);
            if (member.lastSeen != null) {
                participant.addProperty("lastSeenMessageId", member.lastSeen);
            }
            participant.addProperty("status", member.status);
            participants.add(participant);
        }
        object.addProperty("isBlocked", blocked);
        object.add("participants", participants);
        Member viewerMember = conv.members.get(viewerId);
        object.addProperty("participantStatus", viewerMember != null ? viewerMember.status : PENDING);
        object.addProperty("type", 0);
        if (conv.last() != null) {
            object.add("lastMessage", conv.last().deepCopy());
        }
        return object;
    }

    /**
     * Accounts whose name contains the query, but for the user and the selected ones, in both the
     * Profile (id, name) and Participant (userId, userName) shapes.
     */
    private static Object searchUsers(StubServer.RestCall call) {
        State.Account user = call.requireUser();
        String query = call.query("query") != null ? call.query("query").trim().toLowerCase(Locale.ROOT) : "";
        List<Integer> selected = ids(call, "selectedUsers");
        int index = Math.max(0, call.queryInt("index", 0));
        int count = Math.max(0, call.queryInt("count", 20));
        JsonArray array = new JsonArray();
        int seen = 0;
        for (State.Account account : call.state.accounts.values()) {
            if (array.size() >= count) {
                break;
            }
            if (account.id == user.id || selected.contains(account.id) || account.name == null
                    || !account.name.toLowerCase(Locale.ROOT).contains(query) || seen++ < index) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", account.id);
            item.addProperty("name", account.name);
            item.addProperty("userId", account.id);
            item.addProperty("userName", account.name);
            if (account.avatarUrl != null) {
                item.addProperty("avatarUrl", account.avatarUrl);
            }
            item.addProperty("level", call.state.levelFor(account.xp));
            item.addProperty("xp", account.xp);
            item.addProperty("accessLevel", account.accessLevel);
            array.add(item);
        }
        return array;
    }
}
