// Server stand-in: the REST (Retrofit) endpoints of the stand-in backend, under /v2/dynamicflow/
// and /v2/userinfo/. Not part of the app.
package com.ralritec.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * GET /v2/dynamicflow/api/flows/experiment-data (the onboarding flow config) and the profile
 * service under /v2/userinfo/: user details, bio, completeness, overview, work experience,
 * education and certificates (list, create, update, delete) and the name searches.
 * Authenticated calls carry the bearer token from GetMessengerAccessToken.
 */
final class RestApi {
    private static final String FLOW = "/v2/dynamicflow/";
    private static final String INFO = "/v2/userinfo/";
    /** The services a profile connects; sign-in links (Facebook, Google) are not among its connections. */
    private static final List<String> PROFILE_SERVICES = Arrays.asList("GitHub", "StackOverflow", "LinkedIn");

    private RestApi() {
    }

    static void register(StubServer server) {
        server.route("GET", FLOW + "api/flows/experiment-data", RestApi::experiments);

        server.route("GET", INFO, call -> userDetails(call.state, account(call, "userid")));
        server.route("PATCH", INFO + "profile", call -> {
            State.Account user = call.requireUser();
            String bio = call.query("bio");
            if (bio == null) {
                throw new StubServer.RestError(400, "bio is required");
            }
            user.bio = bio.trim().isEmpty() ? null : bio.trim();
            return userDetails(call.state, user);
        });
        server.route("GET", INFO + "profile/completeness", call -> completeness(call.requireUser()));
        server.route("GET", INFO + "profile/overview", call -> {
            State.Account account = account(call, "userId");
            JsonObject overview = new JsonObject();
            overview.add("userDetails", userDetails(call.state, account));
            overview.add("experience", listResponse(account.experiences));
            overview.add("education", listResponse(account.educations));
            overview.add("certificates", listResponse(account.certificates));
            return overview;
        });

        registerItems(server, "experience", "company", "companies", "position");
        registerItems(server, "education", "school", "schools", "degree");
        registerItems(server, "certificate", "authority", "authorities", "name");

        server.route("GET", INFO + "education/degrees", call -> searchNames(call, "degrees"));
        server.route("GET", INFO + "experience/positions", call -> searchNames(call, "positions"));
        server.route("GET", INFO + "education/schools", call -> searchCompanies(call, "schools"));
        server.route("GET", INFO + "experience/companies", call -> searchCompanies(call, "companies"));
        server.route("GET", INFO + "certificate/authorities", call -> searchCompanies(call, "authorities"));

        server.route("PATCH", INFO + "connectedAccounts/(\\d+)", call -> {
            State.Account user = call.requireUser();
            int id = call.pathInt(0);
            String visible = call.query("isVisible");
            if (visible == null) {
                throw new StubServer.RestError(400, "isVisible is required");
            }
            for (JsonObject account : user.connectedAccounts) {
                if (account.get("connectionId").getAsInt() == id) {
                    account.addProperty("isVisible", Boolean.parseBoolean(visible));
                    return null;
                }
            }
            throw new StubServer.RestError(404, "No connected account " + id);
        });
    }

    /**
     * The flows for the platform in the requested language, else in English.
     */
    private static Object experiments(StubServer.RestCall call) {
        String deviceId = call.query("deviceId");
        if (deviceId == null || deviceId.isEmpty()) {
            throw new StubServer.RestError(400, "deviceId is required");
        }
        call.state.deviceRequests.merge(deviceId, 1, Integer::sum);
        String platform = call.query("platform") != null ? call.query("platform") : "2";
        String language = call.query("language") != null ? call.query("language") : "en";
        JsonArray data = flows(call.state, platform, language);
        if (data.size() == 0) {
            data = flows(call.state, platform, "en");
        }
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        result.addProperty("correlationID", deviceId + "-" + call.state.deviceRequests.get(deviceId));
        result.add("errors", new JsonArray());
        result.add("data", data);
        return result;
    }

    private static JsonArray flows(State state, String platform, String language) {
        JsonArray data = new JsonArray();
        for (JsonElement flow : state.app.getAsJsonArray("flows")) {
            JsonObject object = flow.getAsJsonObject();
            if (object.get("platform").getAsString().equals(platform) && object.get("language").getAsString().equals(language)) {
                data.add(object.deepCopy());
            }
        }
        return data;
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

    private static JsonObject userDetails(State state, State.Account account) {
        JsonObject details = new JsonObject();
        details.addProperty("userId", account.id);
        if (account.bio != null) {
            details.addProperty("bio", account.bio);
        }
        JsonArray connected = new JsonArray();
        for (JsonObject item : account.connectedAccounts) {
            if (PROFILE_SERVICES.contains(item.get("service").getAsString())) {
                connected.add(item.deepCopy());
            }
        }
        details.add("connectedAccounts", connected);
        return details;
    }

    private static JsonObject listResponse(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items) {
            array.add(item.deepCopy());
        }
        JsonObject response = new JsonObject();
        response.add("items", array);
        response.addProperty("totalCount", items.size());
        return response;
    }

    static JsonObject completeness(State.Account user) {
        boolean bio = user.bio != null;
        boolean background = !user.experiences.isEmpty() || !user.educations.isEmpty() || !user.certificates.isEmpty();
        JsonArray items = new JsonArray();
        items.add(completenessItem("bio", bio, "About you", "Tell others who you are.", "https://codeapp.example/profile/about"));
        items.add(completenessItem("background", background, "Background", "Add your work, education or certificates.",
                "https://codeapp.example/profile/background/create"));
        boolean skills = !user.skills.isEmpty();
        boolean projects = user.projects.stream().anyMatch(project -> !project.get("isHidden").getAsBoolean());
        items.add(completenessItem("skills", skills, "Skills", "Show what you are good at.", "https://codeapp.example/profile/skills"));
        items.add(completenessItem("projects", projects, "Projects", "Show your codes and repositories.",
                "https://codeapp.example/profile/projects"));
        int done = (bio ? 1 : 0) + (background ? 1 : 0) + (skills ? 1 : 0) + (projects ? 1 : 0);
        int percentage = done * 100 / items.size();
        JsonObject result = new JsonObject();
        result.addProperty("percentage", percentage);
        result.addProperty("level", percentage == 100 ? "Complete" : percentage >= 50 ? "Intermediate" : "Beginner");
        result.add("items", items);
        return result;
    }

    private static JsonObject completenessItem(String name, boolean complete, String displayName, String description, String link) {
        JsonObject item = new JsonObject();
        item.addProperty("name", name);
        item.addProperty("isComplete", complete);
        item.addProperty("displayName", displayName);
        item.addProperty("description", description);
        item.addProperty("link", link);
        return item;
    }

    private static List<JsonObject> items(State.Account account, String area) {
        switch (area) {
            case "experience":
                return account.experiences;
            case "education":
                return account.educations;
            default:
                return account.certificates;
        }
    }

    /**
     * List, create, update and delete of the account's items of one area; companyKey names the
     * nested Company, titleKey the required text field.
     */
    private static void registerItems(StubServer server, String area, String companyKey, String directory, String titleKey) {
        server.route("GET", INFO + area, call -> {
            JsonArray array = new JsonArray();
            for (JsonObject item : items(account(call, "userId"), area)) {
                array.add(item.deepCopy());
            }
            return array;
        });
        server.route("POST", INFO + area, call -> {
            State.Account user = call.requireUser();
            JsonObject item = validated(call, companyKey, directory, titleKey, area);
            item.addProperty("id", call.state.nextBackgroundItemId++);
            items(user, area).add(item);
            return item.deepCopy();
        });
        server.route("PUT", INFO + area + "/(\\d+)", call -> {
            State.Account user = call.requireUser();
            int id = call.pathInt(0);
            List<JsonObject> list = items(user, area);
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).get("id").getAsInt() == id) {
                    JsonObject item = validated(call, companyKey, directory, titleKey, area);
                    item.addProperty("id", id);
                    list.set(i, item);
                    return null;
                }
            }
            throw new StubServer.RestError(404, "No " + area + " " + id);
        });
        server.route("DELETE", INFO + area + "/(\\d+)", call -> {
            int id = call.pathInt(0);
            if (!items(call.requireUser(), area).removeIf(item -> item.get("id").getAsInt() == id)) {
                throw new StubServer.RestError(404, "No " + area + " " + id);
            }
            return null;
        });
    }

    /**
     * The body with its dates normalised and its company resolved against the directory (a new
     * name joins it); 400 when the title, company or a required start date is missing.
     */
    private static JsonObject validated(StubServer.RestCall call, String companyKey, String directory, String titleKey, String area) {
        JsonObject body = call.bodyObject().deepCopy();
        String title = body.has(titleKey) && !body.get(titleKey).isJsonNull() ? body.get(titleKey).getAsString().trim() : "";
        if (title.isEmpty()) {
            throw new StubServer.RestError(400, titleKey + " is required");
        }
        body.addProperty(titleKey, title);
        String[] dateKeys = "certificate".equals(area) ? new String[]{"startDate", "expireDate"} : new String[]{"startDate", "endDate"};
        for (String key : dateKeys) {
            Date date = null;
            if (body.has(key) && !body.get(key).isJsonNull()) {
                JsonElement value = body.get(key);
                date = value.getAsJsonPrimitive().isNumber() ? new Date(value.getAsLong()) : StubServer.DateAdapter.parse(value.getAsString());
                if (date == null) {
                    throw new StubServer.RestError(400, key + " is not a date");
                }
            }
            if (date == null) {
                body.remove(key);
                if (key.equals("startDate") && !"certificate".equals(area)) {
                    throw new StubServer.RestError(400, "startDate is required");
                }
            } else {
                body.addProperty(key, StubServer.DateAdapter.format(date));
            }
        }
        JsonObject company = body.has(companyKey) && body.get(companyKey).isJsonObject() ? body.getAsJsonObject(companyKey) : null;
        String name = company != null && company.has("name") && !company.get("name").isJsonNull() ? company.get("name").getAsString().trim() : "";
        List<String> names = directory(call.state, directory);
        int companyId = company != null && company.has("id") ? company.get("id").getAsInt() : 0;
        if (companyId > 0 && companyId <= names.size() && (name.isEmpty() || names.get(companyId - 1).equals(name))) {
            name = names.get(companyId - 1);
        } else if (name.isEmpty()) {
            throw new StubServer.RestError(400, companyKey + " is required");
        } else if (!names.contains(name)) {
            names.add(name);
        }
        body.add(companyKey, companyJson(names.indexOf(name) + 1, name));
        return body;
    }

    private static List<String> directory(State state, String key) {
        return state.directories.computeIfAbsent(key, k -> {
            List<String> names = new ArrayList<>();
            for (JsonElement name : state.app.getAsJsonArray(k)) {
                names.add(name.getAsString());
            }
            return names;
        });
    }

    private static JsonObject companyJson(int id, String name) {
        JsonObject company = new JsonObject();
        company.addProperty("id", id);
        company.addProperty("name", name);
        return company;
    }

    private static List<Integer> search(StubServer.RestCall call, List<String> names) {
        String query = call.query("query") != null ? call.query("query").trim().toLowerCase(Locale.ROOT) : "";
        int index = Math.max(0, call.queryInt("index", 0));
        int count = Math.max(0, call.queryInt("count", 20));
        List<Integer> found = new ArrayList<>();
        int seen = 0;
        for (int i = 0; i < names.size() && found.size() < count; i++) {
            if (names.get(i).toLowerCase(Locale.ROOT).contains(query) && seen++ >= index) {
                found.add(i);
            }
        }
        return found;
    }

    private static Object searchNames(StubServer.RestCall call, String key) {
        List<String> names = directory(call.state, key);
        JsonArray result = new JsonArray();
        for (int i : search(call, names)) {
            result.add(names.get(i));
        }
        return result;
    }

    private static Object searchCompanies(StubServer.RestCall call, String key) {
        List<String> names = directory(call.state, key);
        JsonArray result = new JsonArray();
        for (int i : search(call, names)) {
            result.add(companyJson(i + 1, names.get(i)));
        }
        return result;
    }
}
