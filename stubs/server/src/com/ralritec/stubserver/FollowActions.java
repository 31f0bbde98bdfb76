// Server stand-in: people search, follow lists, visitors, blocking, invites, nearby learners and leaderboard of the stand-in backend. Not part of the app.
package com.ralritec.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;


import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static com.ralritec.stubserver.StubServer.FAULT_BLOCKED;

/**
 * Profile/GetVisitors, Profile/GetBlockedUsers, Discussion/GetPostDownvotes,
 * Profile/ProcessContacts, Profile/InviteFriend, Profile/GetNearbyUsers and GetLeaderboard. Visitors and nearby
 * learners are for Pro accounts (fault 256 otherwise).
 */
final class FollowActions {
    /** Leaderboard modes: the world, the user and those it follows, the user's country. */
    private static final int MODE_GLOBAL = 0;
    private static final int MODE_SOCIAL = 1;
    private static final int MODE_LOCAL = 2;
    /** Leaderboard ranges: all time (paged), the last 7 days, the last 30 days. */
    private static final int RANGE_OVERALL = 0;
    private static final int RANGE_MONTH = 2;
    /** Rows of the top section, and rows either side of the user in its own range section. */
    private static final int TOP = 10;
    private static final int AROUND = 2;
    private static final double NEARBY_KM = 100;

    private FollowActions() {
    }

    static void register(StubServer server) {
        seed(server.getState());
        server.action("Profile/GetVisitors", FollowActions::visitors);
        server.action("Profile/GetBlockedUsers", FollowActions::blockedUsers);
        server.action("Discussion/GetPostDownvotes", FollowActions::postDownvotes);
        server.action("Profile/ProcessContacts", FollowActions::processContacts);
        server.action("Profile/InviteFriend", FollowActions::inviteFriend);
        server.action("Profile/GetNearbyUsers", FollowActions::nearbyUsers);
        server.action("GetLeaderboard", FollowActions::leaderboard);
    }

    /**
     * Learners from follow.json (accounts nobody signs in to) with their country, device location
     * and xp: all time, over the last 7 days (earned today) and over the last 30 (the rest 20 days ago).
     */
    private static void seed(State state) {
        JsonObject data = State.read(state.dataDir.resolve("follow.json"));
        long now = System.currentTimeMillis();
        for (JsonElement element : data.getAsJsonArray("learners")) {
            JsonObject learner = element.getAsJsonObject();
            String name = learner.get("name").getAsString();
            State.Account account = state.createAccount(name.toLowerCase(Locale.ROOT).replace(' ', '.') + "@learners.example.com",
                    name, UUID.randomUUID().toString());
            account.countryCode = learner.get("countryCode").getAsString();
            account.latitude = learner.get("latitude").getAsDouble();
            account.longitude = learner.get("longitude").getAsDouble();
            int week = learner.get("weekXp").getAsInt();
            int month = learner.get("monthXp").getAsInt();
            account.xp = learner.get("xp").getAsInt();
            account.dailyXp.put(State.day(new Date(now)), week);
            account.dailyXp.merge(State.day(new Date(now - 20 * 24L * 3600 * 1000)), Math.max(0, month - week), Integer::sum);
        }
    }

    private static Object visitors(StubServer.Call call) {
        State.Account user = call.requireUser();
        if (!user.isPro) {
            throw StubServer.Fault.of(FAULT_BLOCKED);
        }
        List<Map.Entry<Integer, Date>> visits = new ArrayList<>(user.visitors.entrySet());
        JsonArray users = new JsonArray();
        int index = call.integer("index", 0);
        int count = call.integer("count", 20);
        for (int i = visits.size() - 1 - index; i >= 0 && users.size() < count; i--) {
            State.Account visitor = call.state.accounts.get(visits.get(i).getKey());
            if (visitor != null && !user.blockedUsers.contains(visitor.id)) {
                JsonObject profile = call.state.profileJson(visitor, user);
                profile.addProperty("visitDate", StubServer.DateAdapter.format(visits.get(i).getValue()));
                users.add(profile);
            }
        }
        return users(users);
    }

    private static Object blockedUsers(StubServer.Call call) {
        State.Account user = call.requireUser();
        List<State.Account> blocked = new ArrayList<>();
        for (int id : user.blockedUsers) {
            State.Account other = call.state.accounts.get(id);
            if (other != null && matches(other, call.str("query"))) {
                blocked.add(other);
            }
        }
        return users(page(call, blocked, user));
    }

    private static Object postDownvotes(StubServer.Call call) {
        State.Account user = call.requireUser();
        DiscussionActions.Post post = call.state.forum.posts.get(call.integer("postId", 0));
        if (post == null) {
            throw StubServer.Fault.of(StubServer.FAULT_NOT_FOUND);
        }
        List<State.Account> voters = new ArrayList<>();
        for (Map.Entry<Integer, Integer> vote : post.votes.entrySet()) {
            State.Account voter = call.state.accounts.get(vote.getKey());
            if (vote.getValue() < 0 && voter != null) {
                voters.add(voter);
            }
        }
        return users(page(call, voters, user));
    }

    /**
     * The device's contacts ({id, firstName, lastName, email, phoneNumber}), each answered as a
     * ContactProfile: the account with the contact's email (its id, name, level...), or the
     * contact itself with id 0 to be invited.
     */
    private static Object processContacts(StubServer.Call call) {
        State.Account user = call.requireUser();
        JsonArray users = new JsonArray();
        JsonArray contacts = call.has("contacts") && call.params.get("contacts").isJsonArray()
                ? call.params.getAsJsonArray("contacts") : new JsonArray();
        for (JsonElement element : contacts) {
            JsonObject contact = element.getAsJsonObject();
            String email = text(contact, "email");
            State.Account account = email != null ? call.state.findByEmail(email) : null;
            JsonObject profile;
            if (account != null && account.id != user.id && !user.blockedUsers.contains(account.id)) {
                profile = call.state.profileJson(account, user);
                profile.addProperty("email", email);
            } else if (account == null) {
                profile = new JsonObject();
                profile.addProperty("id", 0);
                String name = (String.valueOf(text(contact, "firstName")) + " " + String.valueOf(text(contact, "lastName")))
                        .replace("null", "").trim();
                profile.addProperty("name", name.isEmpty() ? (email != null ? email : text(contact, "phoneNumber")) : name);
                if (email != null) {
                    profile.addProperty("email", email);
                }
            } else {
                continue;
            }
            if (contact.has("id")) {
                profile.addProperty("contactId", contact.get("id").getAsInt());
            }
            if (text(contact, "phoneNumber") != null) {
                profile.addProperty("phoneNumber", text(contact, "phoneNumber"));
            }
            users.add(profile);
        }
        return users(users);
    }

    /** Mails an invitation to the address ("email") or to each of "emails". */
    private static Object inviteFriend(StubServer.Call call) {
        State.Account user = call.requireUser();
        List<String> emails = new ArrayList<>();
        if (call.has("email")) {
            emails.add(call.str("email"));
        }
        if (call.has("emails") && call.params.get("emails").isJsonArray()) {
            for (JsonElement email : call.params.getAsJsonArray("emails")) {
                emails.add(email.getAsString());
            }
        }
        if (emails.isEmpty()) {
            throw StubServer.Fault.of(StubServer.FAULT_BAD_EMAIL);
        }
        for (String email : emails) {
            if (!State.isValidEmail(email)) {
                throw StubServer.Fault.of(StubServer.FAULT_BAD_EMAIL);
            }
        }
        for (String email : emails) {
            user.invitedEmails.add(email.trim().toLowerCase(Locale.ROOT));
        }
        return null;
    }

    /**
     * Accounts whose stored device location lies within 100 km of the user's, nearest first.
     */
    private static Object nearbyUsers(StubServer.Call call) {
        State.Account user = call.requireUser();
        if (!user.isPro) {
            throw StubServer.Fault.of(FAULT_BLOCKED);
        }
        List<State.Account> near = new ArrayList<>();
        if (user.latitude != null && user.longitude != null) {
            for (State.Account other : call.state.accounts.values()) {
                if (other.id != user.id && other.latitude != null && other.longitude != null
                        && !user.blockedUsers.contains(other.id) && distance(user, other) <= NEARBY_KM
                        && matches(other, call.str("query"))) {
                    near.add(other);
                }
            }
            near.sort((a, b) -> Double.compare(distance(user, a), distance(user, b)));
        }
        return users(page(call, near, user));
    }

    private static double distance(State.Account a, State.Account b) {
        double lat1 = Math.toRadians(a.latitude);
        double lat2 = Math.toRadians(b.latitude);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /**
     * Accounts by xp: all time (range 0, paged by index and count), or xp gained in the last 7
     * (range 1) or 30 days (range 2), answered as the top rows plus the rows around the user.
     * Mode 0 ranks everyone, 1 the user and those it follows, 2 the user's country.
     */
    private static Object leaderboard(StubServer.Call call) {
        State.Account viewer = call.requireUser();
        State.Account user = call.has("userId") ? AccountActions.target(call, "userId") : viewer;
        int mode = call.integer("mode", MODE_GLOBAL);
        int range = call.integer("range", 1);
        if (mode == MODE_LOCAL && user.countryCode == null) {
            throw StubServer.Fault.of(StubServer.FAULT_NOT_FOUND);
        }
        List<State.Account> ranked = new ArrayList<>();
        for (State.Account other : call.state.accounts.values()) {
            boolean listed = mode == MODE_SOCIAL ? other.id == user.id || user.following.contains(other.id)
                    : mode == MODE_LOCAL ? user.countryCode.equals(other.countryCode) : true;
            if (listed && !other.isBlocked) {
                ranked.add(other);
            }
        }
        ranked.sort((a, b) -> {
            int byScore = Integer.compare(score(b, range), score(a, range));
            return byScore != 0 ? byScore : Integer.compare(a.id, b.id);
        });
        List<Integer> rows = new ArrayList<>();
        if (range == RANGE_OVERALL) {
            int index = call.integer("index", 0);
            int count = call.integer("count", 20);
            for (int i = index; i < ranked.size() && i < index + count; i++) {
                rows.add(i);
            }
        } else {
            int mine = ranked.indexOf(user);
            for (int i = 0; i < ranked.size(); i++) {
                if (i < TOP || mine >= 0 && Math.abs(i - mine) <= AROUND) {
                    rows.add(i);
                }
            }
        }
        JsonArray leaderboard = new JsonArray();
        int rank = 0;
        int previous = Integer.MIN_VALUE;
        int next = 0;
        for (int i = 0; i < ranked.size() && next < rows.size(); i++) {
            State.Account account = ranked.get(i);
            int score = score(account, range);
            if (score != previous) {
                rank = i + 1;
                previous = score;
            }
            if (rows.get(next) != i) {
                continue;
            }
            next++;
            JsonObject item = new JsonObject();
            item.addProperty("userId", account.id);
            item.addProperty("name", account.name);
            if (account.avatarUrl != null) {
                item.addProperty("avatarUrl", account.avatarUrl);
            }
            item.addProperty("xp", account.xp);
            item.addProperty("rangeXp", range == RANGE_OVERALL ? account.xp : score);
            item.addProperty("score", score);
            item.addProperty("level", call.state.levelFor(account.xp));
            item.addProperty("accessLevel", account.accessLevel);
            item.addProperty("rank", rank);
            item.addProperty("number", i + 1);
            leaderboard.add(item);
        }
        JsonObject result = new JsonObject();
        result.add("leaderboard", leaderboard);
        return result;
    }

    /** All-time xp, or the xp earned over the range's last 7 or 30 days. */
    private static int score(State.Account account, int range) {
        if (range == RANGE_OVERALL) {
            return account.xp;
        }
        int days = range == RANGE_MONTH ? 30 : 7;
        long now = System.currentTimeMillis();
        int sum = 0;
        for (int d = 0; d < days; d++) {
            sum += account.dailyXp.getOrDefault(State.day(new Date(now - d * 24L * 3600 * 1000)), 0);
        }
        return sum;
    }

    static JsonArray page(StubServer.Call call, List<State.Account> accounts, State.Account viewer) {
        int index = call.integer("index", 0);
        int count = call.integer("count", 20);
        JsonArray users = new JsonArray();
        for (int i = index; i < accounts.size() && users.size() < count; i++) {
            users.add(call.state.profileJson(accounts.get(i), viewer));
        }
        return users;
    }

    static JsonObject users(JsonArray users) {
        JsonObject result = new JsonObject();
        result.add("users", users);
        return result;
    }

    private static String text(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() && !object.get(key).getAsString().trim().isEmpty()
                ? object.get(key).getAsString().trim() : null;
    }

    private static boolean matches(State.Account account, String query) {
        return query == null || query.isEmpty() || account.name.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }
}
