// Server stand-in: profile overview, skills, badges, projects and connected accounts of the stand-in backend. Not part of the app.
package com.ralritec.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Profile data of the stand-in: the badge catalogue (data/profile.json) with each badge unlocked
 * by what the account has done; skills (catalogue in profile.json), projects (native ones from the
 * account's codes, GitHub ones imported from the repositories profile.json lists for a connected
 * GitHub account, external ones added by hand) and connected accounts with the stand-in sign-in page
 * that connects GitHub or StackOverflow.
 */
final class ProfileActions {
    private static JsonObject data;
    private static Path dataFile;

    private ProfileActions() {
    }

    private static int nextProjectId = 1;
    private static int nextConnectionTicket = 1;
    /** Open connection tickets of the stand-in sign-in page: ticket to account id and service. */
    private static final Map<String, String[]> TICKETS = new HashMap<>();

    static void register(StubServer server) {
        server.route("GET", "/v2/skills/user", call -> {
            State.Account account = account(call, "userid");
            int count = call.queryInt("count", Integer.MAX_VALUE);
            JsonArray result = new JsonArray();
            for (JsonObject skill : account.skills) {
                if (result.size() >= count) {
                    break;
                }
                JsonObject mine = skill.deepCopy();
                mine.addProperty("isMine", true);
                result.add(mine);
            }
            return result;
        });
        server.route("GET", "/v2/skills/user/suggestions", call -> {
            State.Account user = call.requireUser();
            JsonArray result = new JsonArray();
            for (JsonObject skill : catalogue(call.state)) {
                if (result.size() < SUGGESTIONS && !hasSkill(user, skill.get("id").getAsInt())) {
                    skill.addProperty("isMine", false);
                    result.add(skill);
                }
            }
            return result;
        });
        server.route("PUT", "/v2/skills/user", call -> {
            State.Account user = call.requireUser();
            if (call.body == null || !call.body.isJsonArray()) {
                throw new StubServer.RestError(400, "A list of skills is required");
            }
            List<JsonObject> skills = new ArrayList<>();
            for (JsonElement item : call.body.getAsJsonArray()) {
                JsonObject skill = skill(call.state, item);
                if (!skills.contains(skill)) {
                    skills.add(skill);
                }
            }
            user.skills.clear();
            user.skills.addAll(skills);
            return null;
        });
        server.route("POST", "/v2/skills/user", call -> {
            State.Account user = call.requireUser();
            JsonObject skill = skill(call.state, call.body);
            if (hasSkill(user, skill.get("id").getAsInt())) {
                throw new StubServer.RestError(409, "Skill already added");
            }
            int position = Math.min(Math.max(0, call.queryInt("position", user.skills.size())), user.skills.size());
            user.skills.add(position, skill);
            return null;
        });
        // The search is the skills base path itself ("/v2/skills/ " as the app's client sends it).
        server.route("GET", "/v2/skills/(?:%20| )?", call -> {
            call.requireUser();
            String term = call.query("searchterm") != null ? call.query("searchterm").trim().toLowerCase(Locale.ROOT) : "";
            List<String> excluded = new ArrayList<>();
            if (call.query("excludeIds") != null) {
                excluded.addAll(Arrays.asList(call.query("excludeIds").split(",")));
            }
            int index = Math.max(0, call.queryInt("index", 0));
            int count = Math.max(0, call.queryInt("count", 20));
            JsonArray result = new JsonArray();
            int seen = 0;
            for (JsonObject skill : catalogue(call.state)) {
                if (result.size() >= count) {
                    break;
                }
                if (skill.get("name").getAsString().toLowerCase(Locale.ROOT).contains(term)
                        && !excluded.contains(skill.get("id").getAsString()) && seen++ >= index) {
                    skill.addProperty("isMine", false);
                    result.add(skill);
                }
            }
            return result;
        });

        server.route("GET", "/v2/projects/", call -> {
            State.Account account = account(call, "userId");
            syncNativeProjects(call.state, account);
            boolean hidden = "hidden".equals(call.query("visibility"));
            if (hidden && account != call.requireUser()) {
                throw new StubServer.RestError(403, "Hidden projects are the owner's");
            }
            String type = call.query("projectType");
            String term = call.query("query") != null ? call.query("query").trim().toLowerCase(Locale.ROOT) : "";
            int index = Math.max(0, call.queryInt("index", 0));
            int count = Math.max(0, call.queryInt("count", Integer.MAX_VALUE));
            JsonArray items = new JsonArray();
            int seen = 0;
            for (JsonObject project : account.projects) {
                if (project.get("isHidden").getAsBoolean() == hidden
                        && (type == null || "all".equalsIgnoreCase(type) || type.equalsIgnoreCase(project.get("type").getAsString()))
                        && project.get("name").getAsString().toLowerCase(Locale.ROOT).contains(term)
                        && seen++ >= index && items.size() < count) {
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
        server.route("GET", "/v2/projects/(\\d+)", call -> ownProject(call, call.pathInt(0)).deepCopy());
        // Shows (isVisible true) or hides the comma-separated project ids.
        server.route("PATCH", "/v2/projects/", call -> {
            State.Account user = call.requireUser();
            JsonObject body = call.bodyObject();
            if (!body.has("isVisible") || call.query("id") == null || call.query("id").trim().isEmpty()) {
                throw new StubServer.RestError(400, "isVisible and id are required");
            }
            List<JsonObject> projects = new ArrayList<>();
            for (String id : call.query("id").split(",")) {
                try {
                    projects.add(ownProject(call, Integer.parseInt(id.trim())));
                } catch (NumberFormatException e) {
                    throw new StubServer.RestError(400, "Not a number: " + id);
                }
            }
            for (JsonObject project : projects) {
                project.addProperty("isHidden", !body.get("isVisible").getAsBoolean());
                project.addProperty("modifiedDate", StubServer.DateAdapter.format(new Date()));
            }
            return null;
        });
        // An external project: a name and a link are required.
        server.route("POST", "/v2/projects/", call -> {
            State.Account user = call.requireUser();
            JsonObject body = call.bodyObject();
            String name = text(body, "name");
            String url = text(body, "url");
            if (name == null || url == null) {
                throw new StubServer.RestError(400, "name and url are required");
            }
            JsonObject project = newProject(Project.EXTERNAL, name, text(body, "description"), url, text(body, "language"));
            project.addProperty("isHidden", false);
            user.projects.add(project);
            return null;
        });
        server.route("PATCH", "/v2/projects/(\\d+)", call -> {
            JsonObject project = ownProject(call, call.pathInt(0));
            JsonObject body = call.bodyObject();
            if (body.has("name") && text(body, "name") == null) {
                throw new StubServer.RestError(400, "name is required");
            }
            for (String key : new String[]{"name", "description", "url", "language"}) {
                if (body.has(key)) {
                    project.add(key, text(body, key) != null ? body.get(key) : JsonNull.INSTANCE);
                }
            }
            project.addProperty("modifiedDate", StubServer.DateAdapter.format(new Date()));
            return null;
        });
        // Imports the repositories of the connected GitHub account as hidden projects.
        server.route("POST", "/v2/projects/sync", call -> {
            State.Account user = call.requireUser();
            JsonObject github = null;
            for (JsonObject connection : user.connectedAccounts) {
                if ("GitHub".equals(connection.get("service").getAsString())) {
                    github = connection;
                }
            }
            if (github == null) {
                throw new StubServer.RestError(400, "No GitHub account is connected");
            }
            String login = github.get("name").getAsString();
            for (JsonElement element : data(call.state).getAsJsonArray("githubRepositories")) {
                JsonObject repository = element.getAsJsonObject();
                String url = "https://github.com/" + login + "/" + repository.get("name").getAsString();
                boolean known = false;
                for (JsonObject project : user.projects) {
                    known |= project.get("url").isJsonPrimitive() && url.equals(project.get("url").getAsString());
                }
                if (!known) {
                    JsonObject project = newProject(Project.GITHUB, repository.get("name").getAsString(),
                            repository.get("description").getAsString(), url, repository.get("language").getAsString());
                    project.add("forks", repository.get("forks"));
                    project.addProperty("isHidden", true);
                    user.projects.add(project);
                }
            }
            return null;
        });

        String host = server.getServiceHost();
        server.action("Profile/GetConnectedAccounts", call -> {
            JsonArray connections = new JsonArray();
            for (JsonObject connection : call.requireUser().connectedAccounts) {
                connections.add(connectionJson(connection));
            }
            JsonObject result = new JsonObject();
            result.add("connections", connections);
            return result;
        });
        server.action("Profile/DisconnectAccount", call -> {
            int id = call.integer("connectionId", 0);
            if (!call.requireUser().connectedAccounts.removeIf(c -> c.get("connectionId").getAsInt() == id)) {
                throw StubServer.Fault.of(FAULT_NOT_FOUND);
            }
            return null;
        });
        // The sign-in page of the service, as the stand-in serves it (see social/connect below).
        server.action("GetSocialAuthenticationUrl", call -> {
            State.Account user = call.requireUser();
            String service = call.str("service");
            if (!"GitHub".equals(service) && !"StackOverflow".equals(service)) {
                throw StubServer.Fault.of(FAULT_NOT_FOUND);
            }
            String ticket = "t" + nextConnectionTicket++ + "-" + user.id;
            TICKETS.put(ticket, new String[]{String.valueOf(user.id), service});
            JsonObject result = new JsonObject();
            result.addProperty("url", host + "social/connect?ticket=" + ticket);
            return result;
        });
        // Stand-in for the service's sign-in page: a form naming the service account to grant.
        server.route("GET", "/social/connect", call -> {
            String[] ticket = ticket(call);
            return page("<h1>Connect " + ticket[1] + "</h1><form action=\"" + host + "social/authorize\">"
                    + "<input type=\"hidden\" name=\"ticket\" value=\"" + call.query("ticket") + "\">"
                    + "<input name=\"login\"><button>Authorize</button></form>");
        });
        // The grant: links the service account and hands the app the SocialConnect redirect.
        server.route("GET", "/social/authorize", call -> {
            String[] ticket = ticket(call);
            String login = call.query("login") != null ? call.query("login").trim() : "";
            if (login.isEmpty()) {
                return page("<p>login is required</p>");
            }
            TICKETS.remove(call.query("ticket"));
            State.Account user = call.state.accounts.get(Integer.parseInt(ticket[0]));
            int status = 200;
            for (State.Account other : call.state.accounts.values()) {
                for (JsonObject connection : other.connectedAccounts) {
                    if (other != user && ticket[1].equals(connection.get("service").getAsString())
                            && login.equals(connection.get("name").getAsString())) {
                        status = 409;
                    }
                }
            }
            if (status == 200) {
                user.connectedAccounts.removeIf(c -> ticket[1].equals(c.get("service").getAsString()));
                JsonObject link = new JsonObject();
                link.addProperty("connectionId", user.id * 1000 + user.connectedAccounts.size() + 1);
                link.addProperty("service", ticket[1]);
                link.addProperty("name", login);
                link.addProperty("isVisible", true);
                link.addProperty("profileUrl", ("GitHub".equals(ticket[1]) ? "https://github.com/" : "https://stackoverflow.com/users/") + login);
                user.connectedAccounts.add(link);
            }
            String redirect = host + "SocialConnect?status=" + status;
            return page("<a id=\"continue\" href=\"" + redirect + "\">Continue</a>");
        });
    }

    private static final int SUGGESTIONS = 10;
    private static final int FAULT_NOT_FOUND = 1;

    /** Project types as the app names them. */
    private static final class Project {
        static final String NATIVE = "Native";
        static final String GITHUB = "GitHub";
        static final String EXTERNAL = "External";
    }

    private static StubServer.Binary page(String body) {
        return new StubServer.Binary("text/html; charset=utf-8",
                ("<!DOCTYPE html><html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static String[] ticket(StubServer.RestCall call) {
        String[] ticket = call.query("ticket") != null ? TICKETS.get(call.query("ticket")) : null;
        if (ticket == null) {
            throw new StubServer.RestError(404, "No such connection ticket");
        }
        return ticket;
    }

    private static JsonObject connectionJson(JsonObject connection) {
        JsonObject json = new JsonObject();
        for (String key : new String[]{"connectionId", "service", "name", "avatar", "profileUrl", "isVisible"}) {
            if (connection.has(key)) {
                json.add(key, connection.get(key));
            }
        }
        return json;
    }

    private static List<JsonObject> catalogue(State state) {
        List<JsonObject> skills = new ArrayList<>();
        for (JsonElement skill : data(state).getAsJsonArray("skills")) {
            skills.add(skill.getAsJsonObject().deepCopy());
        }
        return skills;
    }

    private static boolean hasSkill(State.Account account, int id) {
        for (JsonObject skill : account.skills) {
            if (skill.get("id").getAsInt() == id) {
                return true;
            }
        }
        return false;
    }

    /** The catalogue skill a {"id": n} request names; 400 for an unknown one. */
    private static JsonObject skill(State state, JsonElement request) {
        int id = request != null && request.isJsonObject() && request.getAsJsonObject().has("id")
                ? request.getAsJsonObject().get("id").getAsInt() : 0;
        for (JsonObject skill : catalogue(state)) {
            if (skill.get("id").getAsInt() == id) {
                return skill;
            }
        }
        throw new StubServer.RestError(400, "No skill " + id);
    }

    private static String text(JsonObject body, String key) {
        if (!body.has(key) || body.get(key).isJsonNull()) {
            return null;
        }
        String text = body.get(key).getAsString().trim();
        return text.isEmpty() ? null : text;
    }

    private static JsonObject newProject(String type, String name, String description, String url, String language) {
        String now = StubServer.DateAdapter.format(new Date());
        JsonObject project = new JsonObject();
        int id = nextProjectId++;
        project.addProperty("id", id);
        project.addProperty("publicId", "p" + id);
        project.addProperty("type", type);
        project.addProperty("name", name);
        project.addProperty("description", description);
        project.addProperty("url", url);
        project.addProperty("language", language != null ? language : "");
        project.addProperty("votes", 0);
        project.addProperty("comments", 0);
        project.addProperty("isPublic", true);
        project.addProperty("createdDate", now);
        project.addProperty("modifiedDate", now);
        return project;
    }

    /**
     * The account's playground codes as native projects: a new code joins hidden, a deleted one
     * leaves, and name and language follow the code.
     */
    private static void syncNativeProjects(State state, State.Account account) {
        Map<Integer, JsonObject> codes = new HashMap<>();
        for (JsonObject code : state.codes.values()) {
            if (code.has("userId") && code.get("userId").getAsInt() == account.id && code.has("publicId")) {
                codes.put(code.get("id").getAsInt(), code);
            }
        }
        account.projects.removeIf(p -> p.has("codeId") && !codes.containsKey(p.get("codeId").getAsInt()));
        for (JsonObject code : codes.values()) {
            JsonObject project = null;
            for (JsonObject candidate : account.projects) {
                if (candidate.has("codeId") && candidate.get("codeId").getAsInt() == code.get("id").getAsInt()) {
                    project = candidate;
                }
            }
            if (project == null) {
                project = newProject(Project.NATIVE, code.get("name").getAsString(), null, null, code.get("language").getAsString());
                project.addProperty("codeId", code.get("id").getAsInt());
                project.addProperty("publicId", code.get("publicId").getAsString());
                project.addProperty("isHidden", true);
                account.projects.add(project);
            }
            project.addProperty("name", code.get("name").getAsString());
            project.addProperty("language", code.get("language").getAsString());
            project.addProperty("votes", code.get("votes").getAsInt());
            project.addProperty("isPublic", code.get("isPublic").getAsBoolean());
        }
    }

    private static JsonObject ownProject(StubServer.RestCall call, int id) {
        for (JsonObject project : call.requireUser().projects) {
            if (project.get("id").getAsInt() == id) {
                return project;
            }
        }
        throw new StubServer.RestError(404, "No project " + id);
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
                case "activated":
                    unlocked = account.isActivated;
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
