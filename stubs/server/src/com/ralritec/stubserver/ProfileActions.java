// Server stand-in: profile overview, skills, badges, projects and connected accounts of the stand-in backend. Not part of the app.
package com.ralritec.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Profile data of the stand-in: the badge catalogue (data/profile.json) with each badge unlocked
 * by what the account has done.
 */
final class ProfileActions {
    private static JsonObject data;
    private static Path dataFile;

    private ProfileActions() {
    }

    /** Account id to its skills in the order the account chose. */
    private static final Map<Integer, List<JsonObject>> SKILLS = new HashMap<>();
    /** Account id to its projects, newest last. */
    private static final Map<Integer, List<JsonObject>> PROJECTS = new HashMap<>();

    static void register(StubServer server) {
        server.route("GET", "/v2/skills/user", call -> {
            State.Account account = account(call, "userid");
            int count = call.queryInt("count", Integer.MAX_VALUE);
            JsonArray result = new JsonArray();
            for (JsonObject skill : SKILLS.getOrDefault(account.id, new ArrayList<>())) {
                if (result.size() >= count) {
                    break;
                }
                result.add(skill.deepCopy());
            }
            return result;
        });
        server.route("GET", "/v2/projects/", call -> {
            State.Account account = account(call, "userId");
            boolean hidden = "hidden".equals(call.query("visibility"));
            JsonArray items = new JsonArray();
            for (JsonObject project : PROJECTS.getOrDefault(account.id, new ArrayList<>())) {
                if (project.get("isHidden").getAsBoolean() == hidden) {
                    items.add(project.deepCopy());
                }
            }
            if (!"details".equals(call.query("format"))) {
                return items;
            }
            JsonObject response = new JsonObject();
            response.add("items", items);
            response.addProperty("totalCount", items.size());
            return response;
        });
    }

    private static State.Account account(StubServer.RestCall call, String key) {
        int id = call.queryInt(key, 0);
        if (id == 0) {
            return call.requireUser();
        }
        State.Account account = call.state.accounts.get(id);
        if (account == null) {
            throw new StubServer.RestError(404, "No user " + id);
        }
        return account;
    }

    private static synchronized JsonObject data(State state) {
        Path file = state.dataDir.resolve("profile.json");
        if (data == null || !file.equals(dataFile)) {
            try {
                data = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
                dataFile = file;
            } catch (IOException e) {
                throw new IllegalStateException("Server stand-in cannot read " + file, e);
            }
        }
        return data;
    }

    /**
     * Every badge of the catalogue, locked or unlocked for the account; an unlocked one is dated
     * from the account's registration for "joined", else from now.
     */
    static JsonArray badges(State state, State.Account account) {
        JsonArray badges = new JsonArray();
        for (JsonElement element : data(state).getAsJsonArray("badges")) {
            JsonObject rule = element.getAsJsonObject();
            int min = rule.get("min").getAsInt();
            String kind = rule.get("rule").getAsString();
            boolean unlocked;
            switch (kind) {
                case "bio":
                    unlocked = account.bio != null;
                    break;
                case "background":
                    unlocked = account.experiences.size() + account.educations.size() + account.certificates.size() >= min;
                    break;
                case "following":
                    unlocked = account.following.size() >= min;
                    break;
                case "xp":
                    unlocked = account.xp >= min;
                    break;
                default:
                    unlocked = true;
                    break;
            }
            JsonObject badge = new JsonObject();
            for (String key : new String[]{"id", "title", "description", "icon", "color", "points"}) {
                badge.add(key, rule.get(key));
            }
            badge.addProperty("isUnlocked", unlocked);
            if (unlocked) {
                badge.addProperty("unlockDate", StubServer.DateAdapter.format(
                        "joined".equals(kind) ? account.registerDateTime : new Date()));
            }
            badges.add(badge);
        }
        return badges;
    }
}
