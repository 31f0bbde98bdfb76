// Server stand-in: job posts, applications and profile completeness of the stand-in backend. Not part of the app.
package com.ralritec.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The job board under /v2/jobs/: active posts (paged, searched, or only those the user applied
 * to), one post, the apply check and applying. Posts come from data/jobs.json; an account may
 * apply once a post, and only with a complete profile (the completeness RestApi reports).
 */
final class JobsActions {
    private static final String JOBS = "/v2/jobs/";
    private static final long DAY_MS = 24L * 3600 * 1000;

    private JobsActions() {
    }

    /** The posts by id, and each post's applications: account id to apply date. */
    static final class Data {
        final Map<Integer, JsonObject> posts = new LinkedHashMap<>();
        final Map<Integer, Map<Integer, Date>> applications = new LinkedHashMap<>();
    }

    static void register(StubServer server) {
        State state = server.getState();
        state.jobs = load(state.dataDir);

        server.route("GET", JOBS + "active", call -> {
            State.Account user = call.requireUser();
            String query = call.query("query") != null ? call.query("query").trim().toLowerCase(Locale.ROOT) : "";
            boolean appliedOnly = "true".equalsIgnoreCase(call.query("isApplied"));
            int index = Math.max(0, call.queryInt("index", 0));
            int count = Math.max(0, call.queryInt("count", 20));
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject post : call.state.jobs.posts.values()) {
                if (!"Active".equals(post.get("status").getAsString())) {
                    continue;
                }
                if (appliedOnly && applyDate(call.state, post, user) == null) {
                    continue;
                }
                if (query.isEmpty() || matches(post, query)) {
                    found.add(post);
                }
            }
            JsonArray result = new JsonArray();
            for (int i = index; i < found.size() && result.size() < count; i++) {
                result.add(postJson(call.state, found.get(i), user));
            }
            return result;
        });
        server.route("GET", JOBS + "(\\d+)", call -> {
            State.Account user = call.requireUser();
            return postJson(call.state, activePost(call), user);
        });
        server.route("POST", JOBS + "(\\d+)/canapply", call -> {
            State.Account user = call.requireUser();
            JsonObject post = activePost(call);
            JsonObject answer = new JsonObject();
            List<String> missing = missing(user);
            if (applyDate(call.state, post, user) != null) {
                answer.addProperty("hasError", true);
                answer.addProperty("errorType", "AlreadyApplied");
                answer.addProperty("errorMessage", "You already applied to this job.");
            } else if (!missing.isEmpty()) {
                answer.addProperty("hasError", true);
                answer.addProperty("errorType", "Completeness");
                answer.addProperty("errorMessage", "Complete your profile first: " + String.join(", ", missing) + ".");
            } else {
                answer.addProperty("hasError", false);
            }
            return answer;
        });
        server.route("POST", JOBS + "(\\d+)/apply", call -> {
            State.Account user = call.requireUser();
            JsonObject post = activePost(call);
            if (!missing(user).isEmpty()) {
                throw new StubServer.RestError(424, "The profile is not complete");
            }
            int id = post.get("id").getAsInt();
            Map<Integer, Date> applicants = call.state.jobs.applications.computeIfAbsent(id, k -> new LinkedHashMap<>());
            if (applicants.containsKey(user.id)) {
                throw new StubServer.RestError(409, "Already applied");
            }
            Date date = new Date();
            applicants.put(user.id, date);
            JsonObject candidate = new JsonObject();
            candidate.addProperty("jobPostId", id);
            candidate.addProperty("applyDate", StubServer.DateAdapter.format(date));
            candidate.addProperty("userId", user.id);
            candidate.add("user", call.state.userJson(user));
            return candidate;
        });
    }

    /** Display names of the completeness items the account has not done yet. */
    private static List<String> missing(State.Account user) {
        List<String> missing = new ArrayList<>();
        for (JsonElement item : RestApi.completeness(user).getAsJsonArray("items")) {
            if (!item.getAsJsonObject().get("isComplete").getAsBoolean()) {
                missing.add(item.getAsJsonObject().get("displayName").getAsString());
            }
        }
        return missing;
    }

    private static JsonObject activePost(StubServer.RestCall call) {
        JsonObject post = call.state.jobs.posts.get(call.pathInt(0));
        if (post == null || !"Active".equals(post.get("status").getAsString())) {
            throw new StubServer.RestError(404, "No job " + call.path.get(0));
        }
        return post;
    }

    private static Date applyDate(State state, JsonObject post, State.Account user) {
        Map<Integer, Date> applicants = state.jobs.applications.get(post.get("id").getAsInt());
        return applicants != null ? applicants.get(user.id) : null;
    }

    private static boolean matches(JsonObject post, String query) {
        String text = post.get("title").getAsString() + " " + post.get("description").getAsString() + " "
                + post.getAsJsonObject("recruiter").get("companyName").getAsString();
        for (JsonElement skill : post.getAsJsonArray("skills")) {
            text += " " + skill.getAsJsonObject().get("name").getAsString();
        }
        return text.toLowerCase(Locale.ROOT).contains(query);
    }

    /** The JobPost shape the app reads, as the given account sees it. */
    private static JsonObject postJson(State state, JsonObject post, State.Account user) {
        JsonObject json = post.deepCopy();
        Map<Integer, Date> applicants = state.jobs.applications.getOrDefault(post.get("id").getAsInt(), new LinkedHashMap<>());
        Date applied = applicants.get(user.id);
        json.addProperty("isApplied", applied != null);
        if (applied != null) {
            json.addProperty("applyDate", StubServer.DateAdapter.format(applied));
        }
        json.addProperty("applicantsCount", applicants.size());
        json.addProperty("recruiterUserId", post.getAsJsonObject("recruiter").get("userId").getAsInt());
        return json;
    }

    /** Posts dated relative to the start: "daysAgo" becomes postDate, "deadlineDays" the deadline. */
    private static Data load(Path dataDir) {
        Path file = dataDir.resolve("jobs.json");
        JsonObject root = State.read(file);
        Data data = new Data();
        long now = System.currentTimeMillis();
        for (JsonElement element : root.getAsJsonArray("jobs")) {
            JsonObject post = element.getAsJsonObject().deepCopy();
            long posted = now - post.remove("daysAgo").getAsInt() * DAY_MS;
            post.addProperty("postDate", StubServer.DateAdapter.format(new Date(posted)));
            post.addProperty("deadline", StubServer.DateAdapter.format(new Date(posted + post.remove("deadlineDays").getAsInt() * DAY_MS)));
            data.posts.put(post.get("id").getAsInt(), post);
        }
        return data;
    }
}
