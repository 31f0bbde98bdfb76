// Server stand-in: code judge problems, submissions and results (REST under /v2/judge/) of the stand-in backend. Not part of the app.
package com.ralritec.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The judge API (JudgeApiService) under /v2/judge/judge/: the problem list with its filters and
 * paging, one problem, per-language templates, the account's code drafts, the module tasks, and
 * build, which runs the submitted code on every test case of the problem with {@link CodeRunner}
 * and answers per-case results. A run where every case passes marks the problem solved in that
 * language for the account (the first solve earns the problem's xp); any other run marks it
 * attempted. Problems, test cases and templates come from stubs/server/data/judge.json.
 */
final class JudgeActions {
    private static final String BASE = "/v2/judge/judge/";
    private static final long RESUBMIT_MILLIS = 10000;
    private static final List<String> DIFFICULTIES = Arrays.asList("all", "easy", "medium", "hard");
    private static final List<String> LANGUAGES = Arrays.asList("cpp", "cs", "java", "py", "rb", "kt", "swift", "c", "go");

    private JudgeActions() {
    }

    /**
     * The judge's catalog and what each account did with it.
     */
    static final class Data {
        final Map<Integer, JsonObject> problems = new LinkedHashMap<>();
        final JsonObject templates;
        final JsonObject author;
        final Map<Integer, JsonObject> moduleTasks = new HashMap<>();
        /** Account id to problem id to the languages it was solved in. */
        final Map<Integer, Map<Integer, Set<String>>> solved = new HashMap<>();
        /** Account id to the problems it submitted, in first-submission order. */
        final Map<Integer, Set<Integer>> attempted = new HashMap<>();
        /** "account:problem:language" to the saved draft. */
        final Map<String, String> drafts = new HashMap<>();
        /** Account id to its last build: what was submitted, when, and the answer. */
        final Map<Integer, LastBuild> lastBuilds = new HashMap<>();

        Data(JsonObject json) {
            for (JsonElement element : json.getAsJsonArray("problems")) {
                JsonObject problem = element.getAsJsonObject();
                problems.put(problem.get("id").getAsInt(), problem);
            }
            templates = json.getAsJsonObject("templates");
            author = json.getAsJsonObject("author");
            for (JsonElement element : json.getAsJsonArray("moduleTasks")) {
                JsonObject task = element.getAsJsonObject();
                moduleTasks.put(task.get("moduleId").getAsInt(), task);
            }
        }

        Set<String> solvedLanguages(int userId, int problemId) {
            Map<Integer, Set<String>> byProblem = solved.get(userId);
            Set<String> languages = byProblem != null ? byProblem.get(problemId) : null;
            return languages != null ? languages : new LinkedHashSet<>();
        }

        /** Problem ids the account solved, in the order they were first solved. */
        List<Integer> solvedProblems(int userId) {
            Map<Integer, Set<String>> byProblem = solved.get(userId);
            return byProblem != null ? new ArrayList<>(byProblem.keySet()) : new ArrayList<>();
        }
    }

    static final class LastBuild {
        final String submission;
        final long time;
        final JsonObject result;

        LastBuild(String submission, long time, JsonObject result) {
            this.submission = submission;
            this.time = time;
            this.result = result;
        }
    }

    static void register(StubServer server) {
        server.route("GET", BASE + "problems", JudgeActions::problems);
        server.route("GET", BASE + "problems/user/(\\d+)", JudgeActions::userProblems);
        server.route("GET", BASE + "problem/(\\d+)", call -> {
            JsonObject problem = problem(call.state, call.pathInt(0));
            State.Account user = optionalUser(call);
            if (problem.get("isPro").getAsBoolean() && (user == null || !user.isPro)) {
                throw new StubServer.RestError(403, "Pro problem");
            }
            return problemJson(call.state, problem, user, true);
        });
        server.route("GET", BASE + "task/(\\d+)", call -> {
            call.requireUser();
            JsonObject task = call.state.judge.moduleTasks.get(call.pathInt(0));
            if (task == null) {
                throw new StubServer.RestError(404, "No task for module " + call.path.get(0));
            }
            JsonObject result = new JsonObject();
            result.addProperty("taskId", task.get("taskId").getAsInt());
            result.addProperty("allowPro", task.get("allowPro").getAsBoolean());
            return result;
        });
        server.route("GET", BASE + "template", call -> {
            JsonObject problem = problem(call.state, call.queryInt("problemId", 0));
            String language = language(problem, call.query("language"));
            return code(problem, language, template(call.state, problem, language));
        });
        server.route("GET", BASE + "solution", call -> {
            State.Account user = call.requireUser();
            JsonObject problem = problem(call.state, call.queryInt("problemId", 0));
            String language = language(problem, call.query("language"));
            return code(problem, language, call.state.judge.drafts.get(draftKey(user, problem, language)));
        });
        server.route("POST", BASE + "solution", call -> {
            State.Account user = call.requireUser();
            JsonObject body = call.bodyObject();
            JsonObject problem = problem(call.state, body.has("problemId") ? body.get("problemId").getAsInt() : 0);
            String language = language(problem, body.has("language") && !body.get("language").isJsonNull() ? body.get("language").getAsString() : null);
            String code = body.has("code") && !body.get("code").isJsonNull() ? body.get("code").getAsString() : "";
            if (code.isEmpty()) {
                call.state.judge.drafts.remove(draftKey(user, problem, language));
            } else {
                call.state.judge.drafts.put(draftKey(user, problem, language), code);
            }
            return null;
        });
        server.route("POST", BASE + "build", JudgeActions::build);
    }

    /**
     * Filters by language, difficulty, solved status (of the caller) and a title query, then
     * answers count problems from index.
     */
    private static Object problems(StubServer.RestCall call) {
        String language = lower(call.query("language"), "all");
        String difficulty = lower(call.query("difficulty"), "all");
        String status = lower(call.query("status"), "all");
        String query = lower(call.query("query"), "").trim();
        if (!language.equals("all") && !LANGUAGES.contains(language)) {
            throw new StubServer.RestError(400, "Unknown language: " + language);
        }
        if (!DIFFICULTIES.contains(difficulty)) {
            throw new StubServer.RestError(400, "Unknown difficulty: " + difficulty);
        }
        if (!Arrays.asList("all", "solved", "unsolved").contains(status)) {
            throw new StubServer.RestError(400, "Unknown status: " + status);
        }
        State.Account user = optionalUser(call);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject problem : call.state.judge.problems.values()) {
            boolean solved = user != null && !call.state.judge.solvedLanguages(user.id, problem.get("id").getAsInt()).isEmpty();
            if ((language.equals("all") || languages(problem).contains(language))
                    && (difficulty.equals("all") || problem.get("difficulty").getAsString().equals(difficulty))
                    && (status.equals("all") || status.equals("solved") == solved)
                    && problem.get("title").getAsString().toLowerCase(Locale.ROOT).contains(query)) {
                found.add(problem);
            }
        }
        return page(call, found, user);
    }

    /**
     * The problems a user took on: all (attempted or solved), solved, or attempted and not yet
     * solved; each with that user's solved languages.
     */
    private static Object userProblems(StubServer.RestCall call) {
        State.Account owner = call.state.accounts.get(call.pathInt(0));
        if (owner == null) {
            throw new StubServer.RestError(404, "No user " + call.path.get(0));
        }
        String status = lower(call.query("status"), "all");
        if (!Arrays.asList("all", "solved", "attempted").contains(status)) {
            throw new StubServer.RestError(400, "Unknown status: " + status);
        }
        Data judge = call.state.judge;
        Set<Integer> ids = new LinkedHashSet<>(judge.solvedProblems(owner.id));
        ids.addAll(judge.attempted.getOrDefault(owner.id, new LinkedHashSet<>()));
        List<JsonObject> found = new ArrayList<>();
        for (int id : ids) {
            boolean solved = !judge.solvedLanguages(owner.id, id).isEmpty();
            if (status.equals("all") || status.equals("solved") == solved) {
                found.add(judge.problems.get(id));
            }
        }
        return page(call, found, owner);
    }

    private static JsonObject page(StubServer.RestCall call, List<JsonObject> found, State.Account user) {
        int index = Math.max(0, call.queryInt("index", 0));
        int count = Math.max(0, call.queryInt("count", 20));
        JsonArray problems = new JsonArray();
        for (int i = index; i < found.size() && i < index + count; i++) {
            problems.add(problemJson(call.state, found.get(i), user, false));
        }
        JsonObject result = new JsonObject();
        result.add("problems", problems);
        return result;
    }

    /**
     * Runs the source on every test case. Hidden cases answer whether they passed, not their
     * input or outputs. A compile error fails every case and is answered as compileError; a case
     * over the time limit answers statusCode TimeLimitError.
     */
    private static Object build(StubServer.RestCall call) {
        State.Account user = call.requireUser();
        JsonObject body = call.bodyObject();
        JsonObject problem = problem(call.state, body.has("problemId") ? body.get("problemId").getAsInt() : 0);
        if (problem.get("isPro").getAsBoolean() && !user.isPro) {
            throw new StubServer.RestError(403, "Pro problem");
        }
        String language = language(problem, body.has("language") && !body.get("language").isJsonNull() ? body.get("language").getAsString() : null);
        StringBuilder source = new StringBuilder();
        if (body.has("sourceCode") && body.get("sourceCode").isJsonArray()) {
            for (JsonElement line : body.getAsJsonArray("sourceCode")) {
                source.append(line.getAsString());
            }
        }
        // The same source sent again within seconds (a retried request) gets the same answer
        // rather than a second run.
        Data judge = call.state.judge;
        String submission = problem.get("id").getAsInt() + ":" + language + ":" + source;
        LastBuild last = judge.lastBuilds.get(user.id);
        long now = System.currentTimeMillis();
        if (last != null && last.submission.equals(submission) && now - last.time < RESUBMIT_MILLIS) {
            return last.result.deepCopy();
        }
        JsonArray testCases = new JsonArray();
        String compileError = null;
        String statusCode = "None";
        boolean allCorrect = true;
        for (JsonElement element : problem.getAsJsonArray("testCases")) {
            JsonObject testCase = element.getAsJsonObject();
            String input = testCase.get("input").getAsString();
            String expected = testCase.get("output").getAsString();
            String actual = null;
            boolean correct = false;
            if (compileError == null) {
                CodeRunner.Result run = CodeRunner.run(language, source.toString(), input + "\n");
                if (!run.isSupported() || run.isCompileError()) {
                    compileError = run.getError();
                } else {
                    if (run.isTimedOut()) {
                        statusCode = "TimeLimitError";
                    }
                    actual = run.getCombinedOutput();
                    correct = run.isSuccess() && normalize(run.getOutput()).equals(normalize(expected));
                }
            }
            allCorrect &= correct;
            boolean isPublic = testCase.get("isPublic").getAsBoolean();
            JsonObject result = new JsonObject();
            result.addProperty("isCorrect", correct);
            result.addProperty("isPublic", isPublic);
            result.addProperty("input", isPublic ? input : "");
            result.addProperty("output", isPublic ? expected : "");
            if (isPublic && actual != null) {
                result.addProperty("actualOutput", actual);
            }
            testCases.add(result);
        }
        int problemId = problem.get("id").getAsInt();
        int earnedXp = 0;
        if (allCorrect) {
            Map<Integer, Set<String>> byProblem = judge.solved.computeIfAbsent(user.id, k -> new LinkedHashMap<>());
            if (!byProblem.containsKey(problemId)) {
                earnedXp = problem.get("rewardXp").getAsInt();
                call.state.addXp(user, earnedXp);
                user.activeDays.add(State.day(new java.util.Date()));
            }
            byProblem.computeIfAbsent(problemId, k -> new LinkedHashSet<>()).add(language);
        }
        judge.attempted.computeIfAbsent(user.id, k -> new LinkedHashSet<>()).add(problemId);
        JsonObject result = new JsonObject();
        result.addProperty("earnedXp", earnedXp);
        result.add("testCases", testCases);
        result.addProperty("statusCode", statusCode);
        if (compileError != null) {
            result.addProperty("compileError", compileError);
        }
        judge.lastBuilds.put(user.id, new LastBuild(submission, System.currentTimeMillis(), result.deepCopy()));
        return result;
    }

    /**
     * The Problem shape: the languages with the user's solved ones first, and the description
     * only where the whole problem is asked for.
     */
    private static JsonObject problemJson(State state, JsonObject problem, State.Account user, boolean full) {
        int id = problem.get("id").getAsInt();
        Set<String> solved = user != null ? state.judge.solvedLanguages(user.id, id) : new LinkedHashSet<>();
        JsonArray languages = new JsonArray();
        for (String language : solved) {
            languages.add(language);
        }
        for (String language : languages(problem)) {
            if (!solved.contains(language)) {
                languages.add(language);
            }
        }
        JsonArray solvedLanguages = new JsonArray();
        solved.forEach(solvedLanguages::add);
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("title", problem.get("title").getAsString());
        json.addProperty("description", full ? problem.get("description").getAsString() : "");
        json.addProperty("difficulty", problem.get("difficulty").getAsString());
        json.add("languages", languages);
        json.add("solvedLanguages", solvedLanguages);
        json.addProperty("isPro", problem.get("isPro").getAsBoolean());
        json.add("author", state.judge.author.deepCopy());
        json.addProperty("rewardXp", problem.get("rewardXp").getAsInt());
        return json;
    }

    private static JsonObject problem(State state, int id) {
        JsonObject problem = state.judge.problems.get(id);
        if (problem == null) {
            throw new StubServer.RestError(404, "No problem " + id);
        }
        return problem;
    }

    private static List<String> languages(JsonObject problem) {
        List<String> languages = new ArrayList<>();
        for (JsonElement language : problem.getAsJsonArray("languages")) {
            languages.add(language.getAsString());
        }
        return languages;
    }

    /** The language when the problem offers it; 400 otherwise. */
    private static String language(JsonObject problem, String language) {
        if (language == null || !languages(problem).contains(language)) {
            throw new StubServer.RestError(400, "Problem " + problem.get("id") + " has no language " + language);
        }
        return language;
    }

    private static String template(State state, JsonObject problem, String language) {
        JsonObject own = problem.has("templates") ? problem.getAsJsonObject("templates") : null;
        if (own != null && own.has(language)) {
            return own.get(language).getAsString();
        }
        return state.judge.templates.has(language) ? state.judge.templates.get(language).getAsString() : "";
    }

    private static JsonObject code(JsonObject problem, String language, String code) {
        JsonObject result = new JsonObject();
        result.addProperty("problemId", problem.get("id").getAsInt());
        result.addProperty("language", language);
        if (code != null) {
            result.addProperty("code", code);
        }
        return result;
    }

    private static String draftKey(State.Account user, JsonObject problem, String language) {
        return user.id + ":" + problem.get("id").getAsInt() + ":" + language;
    }

    /** The bearer's account, or null for a call without a valid token. */
    private static State.Account optionalUser(StubServer.RestCall call) {
        try {
            return call.requireUser();
        } catch (StubServer.RestError e) {
            return null;
        }
    }

    private static String lower(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value.toLowerCase(Locale.ROOT);
    }

    /** Output compared line by line without trailing spaces or trailing empty lines. */
    private static String normalize(String text) {
        StringBuilder out = new StringBuilder();
        for (String line : text.replace("\r\n", "\n").split("\n")) {
            out.append(line.replaceAll("\\s+$", "")).append('\n');
        }
        return out.toString().replaceAll("\\n+$", "");
    }
}
