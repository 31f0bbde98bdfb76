// Server stand-in: account, session, profile, follow and settings actions of the stand-in
// backend. Not part of the app.
package com.ralritec.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static com.ralritec.stubserver.StubServer.FAULT_BAD_EMAIL;
import static com.ralritec.stubserver.StubServer.FAULT_BAD_NAME;
import static com.ralritec.stubserver.StubServer.FAULT_BAD_PASSWORD;
import static com.ralritec.stubserver.StubServer.FAULT_BLOCKED;
import static com.ralritec.stubserver.StubServer.FAULT_EMAIL_TAKEN;
import static com.ralritec.stubserver.StubServer.FAULT_FOLLOW_LIMIT;
import static com.ralritec.stubserver.StubServer.FAULT_NOT_ACTIVATED;
import static com.ralritec.stubserver.StubServer.FAULT_NOT_FOUND;
import static com.ralritec.stubserver.StubServer.FAULT_WRONG_CREDENTIALS;

/**
 * Authenticate, Login, Register, Logout, GetMessengerAccessToken, SocialAuthenticationWithAccessToken,
 * AuthenticateExternal, ChangeEmail, UpdateProfile,
 * ForgotPassword, RemoveAvatar, Profile/GetUser, Profile/GetProfile, Profile/Follow,
 * Profile/Unfollow, Profile/GetFollowers, Profile/GetFollowing, Profile/SearchUsers,
 * Profile/BlockUser, GetSettings and UpdateSettings.
 */
final class AccountActions {
    private static final int MIN_PASSWORD_HASH_LENGTH = 6;
    private static final int FAULT_SOCIAL_CONFLICT = 128;

    private AccountActions() {
    }

    static void register(StubServer server) {
        server.action("Authenticate", AccountActions::authenticate);
        server.action("Login", AccountActions::login);
        server.action("Register", AccountActions::register);
        server.action("Logout", call -> {
            call.session.userId = 0;
            return null;
        });
        server.action("GetMessengerAccessToken", call -> {
            JsonObject result = new JsonObject();
            result.addProperty("accessToken", call.state.newToken(call.requireUser()));
            return result;
        });
        server.action("SocialAuthenticationWithAccessToken", AccountActions::socialAuthentication);
        // A session of the signed-in user for another app of ours (its package), handed over to it.
        server.action("AuthenticateExternal", call -> {
            State.Account user = call.requireUser();
            String packageName = call.str("package");
            if (packageName == null || packageName.isEmpty()) {
                throw StubServer.Fault.of(FAULT_NOT_FOUND);
            }
            JsonObject result = new JsonObject();
            result.addProperty("sessionId", call.state.newSession(packageName, user.id, new JsonObject()).id);
            return result;
        });
        server.action("ChangeEmail", AccountActions::changeEmail);
        server.action("UpdateProfile", AccountActions::updateProfile);
        server.action("ForgotPassword", call -> {
            String email = call.str("email");
            // An address without an account is refused like a malformed one: the app reads the
            // fault as "email not found".
            if (!State.isValidEmail(email) || call.state.findByEmail(email) == null) {
                throw StubServer.Fault.of(FAULT_BAD_EMAIL);
            }
            call.state.passwordResets.add(email.trim().toLowerCase(Locale.ROOT));
            return null;
        });
        server.action("RemoveAvatar", call -> {
            call.requireUser().avatarUrl = null;
            return null;
        });
        server.action("Profile/GetUser", call -> {
            JsonObject result = new JsonObject();
            result.add("user", call.state.userJson(target(call, "id")));
            return result;
        });
        server.action("Profile/GetProfile", call -> {
            State.Account account = target(call, "id");
            State.Account viewer = call.user();
            if (viewer != null && viewer.id != account.id) {
                account.profileVisits++;
                account.visitors.remove(viewer.id);
                account.visitors.put(viewer.id, new Date());
            }
            JsonObject result = new JsonObject();
            result.add("profile", call.state.profileJson(account, viewer));
            return result;
        });
        server.action("Profile/Follow", call -> follow(call, true));
        server.action("Profile/Unfollow", call -> follow(call, false));
        server.action("Profile/GetFollowers", call -> followList(call, true));
        server.action("Profile/GetFollowing", call -> followList(call, false));
        server.action("Profile/SearchUsers", AccountActions::searchUsers);
        server.action("Profile/BlockUser", call -> {
            State.Account user = call.requireUser();
            State.Account other = target(call, "userId");
            if (call.bool("block", true)) {
                user.blockedUsers.add(other.id);
                user.following.remove(other.id);
            } else {
                user.blockedUsers.remove(other.id);
            }
            return null;
        });
        server.action("GetSettings", call -> {
            JsonObject settings = new JsonObject();
            for (Map.Entry<String, Boolean> entry : call.requireUser().settings.entrySet()) {
                settings.addProperty(entry.getKey(), entry.getValue());
            }
            JsonObject result = new JsonObject();
            result.add("settings", settings);
            return result;
        });
        server.action("UpdateSettings", call -> {
            State.Account user = call.requireUser();
            for (Map.Entry<String, JsonElement> entry : call.params.entrySet()) {
                if (!user.settings.containsKey(entry.getKey()) || !entry.getValue().isJsonPrimitive()
                        || !entry.getValue().getAsJsonPrimitive().isBoolean()) {
                    throw StubServer.Fault.of(FAULT_NOT_FOUND);
                }
            }
            for (Map.Entry<String, JsonElement> entry : call.params.entrySet()) {
                user.settings.put(entry.getKey(), entry.getValue().getAsBoolean());
            }
            return null;
        });
    }

    /**
     * Always answers a new session: bound to the user of valid credentials, to the user of an
     * external session, or carrying over the user of the header's session. Rejected credentials
     * get an anonymous session along with the fault.
     */
    private static Object authenticate(StubServer.Call call) {
        State state = call.state;
        String clientId = call.str("clientId") != null ? call.str("clientId") : call.clientId;
        JsonObject device = call.has("device") && call.params.get("device").isJsonObject()
                ? call.params.getAsJsonObject("device") : new JsonObject();
        if (device.has("uniqueId")) {
            state.deviceRequests.merge(device.get("uniqueId").getAsString(), 1, Integer::sum);
        }
        int userId = 0;
        int faults = 0;
        if (call.has("sessionId")) {
            State.Session external = state.sessions.get(call.str("sessionId"));
            if (external == null) {
                faults = FAULT_WRONG_CREDENTIALS;
            } else {
                userId = external.userId;
            }
        } else if (call.has("email") && call.has("password")) {
            State.Account account = state.findByEmail(call.str("email"));
            if (call.has("userId") && account != null && account.id != call.integer("userId", 0)) {
                account = null;
            }
            faults = credentialFaults(state, account, call.str("password"));
            if (faults == 0) {
                userId = account.id;
            }
        } else if (call.session != null && state.accounts.containsKey(call.session.userId)) {
            userId = call.session.userId;
        }
        State.Session session = state.newSession(clientId, userId, device);
        if (call.session != null) {
            state.carryOver(call.session, session);
        }
        JsonObject result = new JsonObject();
        result.addProperty("sessionId", session.id);
        if (faults != 0) {
            throw StubServer.Fault.of(faults).with(result);
        }
        if (userId != 0) {
            result.add("user", state.userJson(state.accounts.get(userId)));
        }
        return result;
    }

    private static int credentialFaults(State state, State.Account account, String passwordHash) {
        if (account == null || !state.checkPassword(account, passwordHash)) {
            return FAULT_WRONG_CREDENTIALS;
        }
        if (account.isBlocked) {
            return FAULT_BLOCKED;
        }
        if (!account.isActivated) {
            return FAULT_NOT_ACTIVATED;
        }
        return 0;
    }

    private static Object login(StubServer.Call call) {
        State state = call.state;
        State.Account account = state.findByEmail(call.str("email"));
        int faults = credentialFaults(state, account, call.str("password"));
        if (faults != 0) {
            throw StubServer.Fault.of(faults);
        }
        return signedIn(call, account);
    }

    private static Object register(StubServer.Call call) {
        State state = call.state;
        String email = call.str("email");
        String name = call.str("name");
        String password = call.str("password");
        int faults = 0;
        if (!State.isValidEmail(email)) {
            faults |= FAULT_BAD_EMAIL;
        } else if (state.findByEmail(email) != null) {
            faults |= FAULT_EMAIL_TAKEN;
        }
        if (name == null || name.trim().isEmpty()) {
            faults |= FAULT_BAD_NAME;
        }
        if (password == null || password.length() < MIN_PASSWORD_HASH_LENGTH) {
            faults |= FAULT_BAD_PASSWORD;
        }
        if (faults != 0) {
            throw StubServer.Fault.of(faults);
        }
        State.Account account = state.createAccount(email, name, password);
        return signedIn(call, account);
    }

    /**
     * A new session bound to the account, answered as {sessionId, user}. Courses, goal and
     * progress picked while signed out go to the account.
     */
    private static JsonObject signedIn(StubServer.Call call, State.Account account) {
        State.Session session = call.state.newSession(call.session.clientId, account.id, call.session.device);
        call.state.carryOver(call.session, session);
        JsonObject result = new JsonObject();
        result.addProperty("sessionId", session.id);
        result.add("user", call.state.userJson(account));
        return result;
    }

    /**
     * Signs in with a provider's access token: the account linked to the provider's user, else the
     * signed-in user or a new account gets linked to it. A provider email that belongs to another,
     * unlinked account is a conflict (fault 128).
     */
    private static Object socialAuthentication(StubServer.Call call) {
        State state = call.state;
        String service = call.str("service");
        String token = call.str("accessToken");
        JsonObject identity = token != null ? state.socialTokens.get(token) : null;
        if (identity == null || !identity.get("service").getAsString().equalsIgnoreCase(String.valueOf(service))) {
            throw StubServer.Fault.of(FAULT_WRONG_CREDENTIALS);
        }
        String providerUserId = identity.get("id").getAsString();
        State.Account account = null;
        for (State.Account candidate : state.accounts.values()) {
            for (JsonObject link : candidate.connectedAccounts) {
                if (link.get("service").getAsString().equalsIgnoreCase(service) && link.has("providerUserId")
                        && link.get("providerUserId").getAsString().equals(providerUserId)) {
                    account = candidate;
                }
            }
        }
        if (account == null) {
            String email = identity.get("email").getAsString();
            account = call.user();
            if (account == null) {
                if (state.findByEmail(email) != null) {
                    throw StubServer.Fault.of(FAULT_SOCIAL_CONFLICT);
                }
                account = state.createAccount(email, identity.get("name").getAsString(), UUID.randomUUID().toString());
            }
            JsonObject link = new JsonObject();
            link.addProperty("connectionId", account.id * 1000 + account.connectedAccounts.size() + 1);
            link.addProperty("service", identity.get("service").getAsString());
            link.addProperty("name", identity.get("name").getAsString());
            link.addProperty("isVisible", true);
            link.addProperty("providerUserId", providerUserId);
            account.connectedAccounts.add(link);
        }
        if (account.isBlocked) {
            throw StubServer.Fault.of(FAULT_BLOCKED);
        }
        return signedIn(call, account);
    }

    private static Object changeEmail(StubServer.Call call) {
        State state = call.state;
        // Signed out (e.g. an account not activated yet), the email and password name the account.
        State.Account user = call.user() != null ? call.user() : state.findByEmail(call.str("email"));
        if (user == null || !user.email.equalsIgnoreCase(String.valueOf(call.str("email"))) || !state.checkPassword(user, call.str("password"))) {
            throw StubServer.Fault.of(FAULT_WRONG_CREDENTIALS);
        }
        String newEmail = call.str("newEmail");
        if (!State.isValidEmail(newEmail)) {
            throw StubServer.Fault.of(FAULT_BAD_EMAIL);
        }
        State.Account other = state.findByEmail(newEmail);
        if (other != null && other.id != user.id) {
            throw StubServer.Fault.of(FAULT_EMAIL_TAKEN);
        }
        state.changeEmail(user, newEmail);
        JsonObject result = new JsonObject();
        result.addProperty("sessionId", call.session.id);
        result.add("user", state.userJson(user));
        return result;
    }

    private static Object updateProfile(StubServer.Call call) {
        State state = call.state;
        State.Account user = call.requireUser();
        String email = call.str("email");
        String name = call.str("name");
        String newPassword = call.str("newPassword");
        int faults = 0;
        if (email != null) {
            State.Account other = state.findByEmail(email);
            if (!State.isValidEmail(email)) {
                faults |= FAULT_BAD_EMAIL;
            } else if (other != null && other.id != user.id) {
                faults |= FAULT_EMAIL_TAKEN;
            }
        }
        if (name != null && name.trim().isEmpty()) {
            faults |= FAULT_BAD_NAME;
        }
        if (newPassword != null && newPassword.length() < MIN_PASSWORD_HASH_LENGTH) {
            faults |= FAULT_BAD_PASSWORD;
        }
        if (faults != 0) {
            throw StubServer.Fault.of(faults);
        }
        if (email != null) {
            state.changeEmail(user, email);
        }
        if (name != null) {
            user.name = name.trim();
        }
        if (newPassword != null) {
            state.setPassword(user, newPassword);
        }
        if (call.has("countryCode")) {
            user.countryCode = call.str("countryCode");
        }
        return null;
    }

    /**
     * The account named by the key's id parameter; 0 or missing means the signed-in user.
     */
    static State.Account target(StubServer.Call call, String key) {
        int id = call.integer(key, 0);
        if (id == 0) {
            return call.requireUser();
        }
        State.Account account = call.state.accounts.get(id);
        if (account == null) {
            throw StubServer.Fault.of(FAULT_NOT_FOUND);
        }
        return account;
    }

    private static Object follow(StubServer.Call call, boolean follow) {
        State.Account user = call.requireUser();
        State.Account other = target(call, "id");
        if (other.id == user.id) {
            throw StubServer.Fault.of(FAULT_NOT_FOUND);
        }
        if (follow) {
            if (user.following.size() >= State.FOLLOW_LIMIT) {
                throw StubServer.Fault.of(FAULT_FOLLOW_LIMIT);
            }
            if (user.following.add(other.id)) {
                FeedActions.followed(call.state, user.id, other.id);
                call.state.notify(other.id, State.NOTIFICATION_FOLLOWED, user.id, "{action_user} started following you", user.name + " started following you.");
            }
        } else {
            user.following.remove(other.id);
        }
        return null;
    }

    private static Object followList(StubServer.Call call, boolean followers) {
        State state = call.state;
        State.Account account = target(call, "id");
        String query = call.str("query");
        int index = call.integer("index", 0);
        int count = call.integer("count", 20);
        JsonArray users = new JsonArray();
        int seen = 0;
        for (State.Account other : state.accounts.values()) {
            boolean listed = followers ? other.following.contains(account.id) : account.following.contains(other.id);
            if (!listed || !matches(other, query)) {
                continue;
            }
            if (seen++ >= index && users.size() < count) {
                users.add(state.profileJson(other, call.user()));
            }
        }
        JsonObject result = new JsonObject();
        result.add("users", users);
        return result;
    }

    private static Object searchUsers(StubServer.Call call) {
        State state = call.state;
        State.Account viewer = call.user();
        String query = call.str("query");
        int index = call.integer("index", 0);
        int count = call.integer("count", 20);
        JsonArray users = new JsonArray();
        int seen = 0;
        for (State.Account other : state.accounts.values()) {
            if (viewer != null && (other.id == viewer.id || viewer.blockedUsers.contains(other.id))) {
                continue;
            }
            // Without a query the search suggests people not followed yet.
            boolean listed = query == null || query.isEmpty()
                    ? viewer == null || !viewer.following.contains(other.id)
                    : matches(other, query);
            if (listed && seen++ >= index && users.size() < count) {
                users.add(state.profileJson(other, viewer));
            }
        }
        JsonObject result = new JsonObject();
        result.add("users", users);
        return result;
    }

    private static boolean matches(State.Account account, String query) {
        return query == null || query.isEmpty() || account.name.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }
}
