// Server stand-in: playground codes, compile and run, code comments actions of the stand-in backend. Not part of the app.
package com.ralritec.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.ralritec.stubserver.StubServer.FAULT_NOT_FOUND;
import static com.ralritec.stubserver.StubServer.FAULT_WRONG_CREDENTIALS;

/**
 * Playground/GetPublicCodes, GetCode, GetCodeMinimal, GetCodeSample, SaveCode, DeleteCode,
 * ToggleCodePublic, VoteCode, GetCodeLikes, GetCodeDownvotes and CompileCode (run for real by
 * {@link CodeRunner}); the trends search GET /v2/trends/projects/search; and the code comments:
 * Discussion/GetCodeComments, CreateCodeComment, EditCodeComment, DeleteCodeComment,
 * VoteCodeComment, GetCodeCommentLikes, GetCodeCommentDownvotes and SearchCodeCommentMentionUsers.
 * A code is kept as its Code JSON plus "voters" (user id to vote), which is never sent.
 */
final class PlaygroundActions {
    private static final String PUBLIC_ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVXYZabcdefghijklmnopqrstuvxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String TRENDS = "/v2/trends/";
    /** Trends filters (code_filters): 2 most popular, 3 most recent, 6 the profile's codes, others trending. */
    private static final int FILTER_MOST_POPULAR = 2;
    private static final int FILTER_MOST_RECENT = 3;
    private static final int FILTER_MY_CODES = 6;
    /** A lesson's code example: [code format="py" codeid="1"]source[/code]. */
    private static final Pattern SAMPLE = Pattern.compile("\\[code format=\"(\\w+)\" codeid=\"(\\d+)\"\\](.*?)\\[/code\\]", Pattern.DOTALL);

    private static int nextCodeId = 1;
    private static int nextCommentId = 1;

    private PlaygroundActions() {
    }

    static void register(StubServer server) {
        server.action("Playground/GetPublicCodes", PlaygroundActions::getPublicCodes);
        server.action("Playground/GetCode", call -> {
            JsonObject code = find(call);
            State.Account viewer = call.user();
            if (viewer == null || viewer.id != code.get("userId").getAsInt()) {
                code.addProperty("viewCount", code.get("viewCount").getAsInt() + 1);
            }
            return codeResult(call, code, true);
        });
        server.action("Playground/GetCodeMinimal", call -> codeResult(call, find(call), false));
        server.action("Playground/GetCodeSample", PlaygroundActions::getCodeSample);
        server.action("Playground/SaveCode", PlaygroundActions::saveCode);
        server.action("Playground/DeleteCode", call -> {
            JsonObject code = owned(call);
            int id = code.get("id").getAsInt();
            call.state.codes.remove(id);
            call.state.codeComments.values().removeIf(c -> c.get("codeId").getAsInt() == id);
            return null;
        });
        server.action("Playground/ToggleCodePublic", call -> {
            JsonObject code = owned(call);
            code.addProperty("isPublic", call.bool("isPublic", !code.get("isPublic").getAsBoolean()));
            return null;
        });
        server.action("Playground/VoteCode", call -> {
            vote(call, codeById(call.state, call.integer("id", 0)));
            return null;
        });
        server.action("Playground/GetCodeLikes", call -> voters(call, codeById(call.state, call.integer("codeId", 0)), 1));
        server.action("Playground/GetCodeDownvotes", call -> voters(call, codeById(call.state, call.integer("codeId", 0)), -1));
        server.action("Playground/CompileCode", PlaygroundActions::compile);
        server.route("GET", TRENDS + "projects/search", PlaygroundActions::searchProjects);

        server.action("Discussion/GetCodeComments", PlaygroundActions::listComments);
        server.action("Discussion/CreateCodeComment", PlaygroundActions::createComment);
        server.action("Discussion/EditCodeComment", call -> {
            State.Account user = call.requireUser();
            JsonObject comment = comment(call.state, call.integer("id", 0));
            String message = call.str("message");
            if (comment.get("userId").getAsInt() != user.id || message == null || message.trim().isEmpty()) {
                throw StubServer.Fault.of(FAULT_NOT_FOUND);
            }
            comment.addProperty("message", message.trim());
            return commentResult(call.state, comment, user);
        });
        server.action("Discussion/DeleteCodeComment", call -> {
            State.Account user = call.requireUser();
            JsonObject comment = comment(call.state, call.integer("id", 0));
            JsonObject code = call.state.codes.get(comment.get("codeId").getAsInt());
            // The author, the code's owner or a moderator; replies go with their top comment.
            if (comment.get("userId").getAsInt() != user.id && user.accessLevel < 2
                    && (code == null || code.get("userId").getAsInt() != user.id)) {
                throw StubServer.Fault.of(FAULT_NOT_FOUND);
            }
            int id = comment.get("id").getAsInt();
            call.state.codeComments.values().removeIf(c -> c == comment || c.get("parentId").getAsInt() == id);
            return null;
        });
        server.action("Discussion/VoteCodeComment", call -> {
            vote(call, comment(call.state, call.integer("id", 0)));
            return null;
        });
        server.action("Discussion/GetCodeCommentLikes", call -> voters(call, comment(call.state, call.integer("commentId", 0)), 1));
        server.action("Discussion/GetCodeCommentDownvotes", call -> voters(call, comment(call.state, call.integer("commentId", 0)), -1));
        server.action("Discussion/SearchCodeCommentMentionUsers", PlaygroundActions::mentionUsers);
    }

    // Codes

    private static JsonObject getPublicCodes(StubServer.Call call) {
        State.Account viewer = call.user();
        // Without a profile the list is the caller's own codes; with one, that user's codes,
        // private ones only for their owner.
        int ownerId;
        if (call.has("profileId")) {
            ownerId = call.integer("profileId", 0);
        } else if (viewer != null) {
            ownerId = viewer.id;
        } else {
            throw StubServer.Fault.of(FAULT_WRONG_CREDENTIALS);
        }
        boolean own = viewer != null && viewer.id == ownerId;
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject code : call.state.codes.values()) {
            if (code.get("userId").getAsInt() == ownerId && (own || code.get("isPublic").getAsBoolean())
                    && matches(call.state, code, call.str("query"), call.str("language"))) {
                found.add(code);
            }
        }
        found.sort(Comparator.comparing((JsonObject c) -> c.get("modifiedDate").getAsString()).reversed());
        JsonObject result = new JsonObject();
        result.add("codes", page(call.state, viewer, found, call.integer("index", 0), call.integer("count", 20)));
        return result;
    }

    /**
     * The code example of a course lesson whose [code] block carries the sample id, as a new code
     * in the block's language.
     */
    private static JsonObject getCodeSample(StubServer.Call call) {
        String id = String.valueOf(call.integer("id", 0));
        for (JsonObject lesson : call.state.lessons.values()) {
            for (JsonElement quiz : lesson.getAsJsonArray("quizzes")) {
                JsonElement text = quiz.getAsJsonObject().get("textContent");
                Matcher block = SAMPLE.matcher(text != null ? text.getAsString() : "");
                while (block.find()) {
                    if (block.group(2).equals(id)) {
                        JsonObject code = new JsonObject();
                        code.addProperty("name", lesson.get("name").getAsString());
                        code.addProperty("language", block.group(1));
                        code.addProperty("sourceCode", block.group(3));
                        JsonObject result = new JsonObject();
                        result.add("code", code);
                        return result;
                    }
                }
            }
        }
        throw StubServer.Fault.of(FAULT_NOT_FOUND);
    }

    private static JsonElement searchProjects(StubServer.RestCall call) {
        State.Account viewer = call.requireUser();
        int filter = call.queryInt("filter", 1);
        int profileId = call.queryInt("profileId", viewer.id);
        boolean mine = filter == FILTER_MY_CODES;
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject code : call.state.codes.values()) {
            boolean include = mine
                    ? code.get("userId").getAsInt() == profileId && (profileId == viewer.id || code.get("isPublic").getAsBoolean())
                    : code.get("isPublic").getAsBoolean();
            if (include && matches(call.state, code, call.query("query"), call.query("language"))) {
                found.add(code);
            }
        }
        Comparator<JsonObject> recent = Comparator.comparing((JsonObject c) -> c.get("modifiedDate").getAsString()).reversed();
        Comparator<JsonObject> popular = Comparator.comparingInt((JsonObject c) -> c.get("votes").getAsInt()).reversed();
        if (filter == FILTER_MOST_POPULAR) {
            found.sort(popular.thenComparing(recent));
        } else if (filter == FILTER_MOST_RECENT || mine) {
            found.sort(recent);
        } else {
            // Trending: votes and views weigh, newer codes first among equals.
            found.sort(Comparator.comparingInt((JsonObject c) -> c.get("votes").getAsInt() * 10
                    + c.get("viewCount").getAsInt() + commentCount(call.state, c) * 5).reversed().thenComparing(recent));
        }
        return page(call.state, viewer, found, call.queryInt("index", 0), call.queryInt("count", 20));
    }

    private static boolean matches(State state, JsonObject code, String query, String language) {
        if (language != null && !language.isEmpty() && !language.equalsIgnoreCase(code.get("language").getAsString())) {
            return false;
        }
        if (query == null || query.trim().isEmpty()) {
            return true;
        }
        String needle = query.trim().toLowerCase(Locale.ROOT);
        State.Account author = state.accounts.get(code.get("userId").getAsInt());
        return code.get("name").getAsString().toLowerCase(Locale.ROOT).contains(needle)
                || (author != null && author.name.toLowerCase(Locale.ROOT).contains(needle));
    }

    private static JsonArray page(State state, State.Account viewer, List<JsonObject> codes, int index, int count) {
        JsonArray page = new JsonArray();
        for (int i = Math.max(0, index); i < codes.size() && page.size() < count; i++) {
            JsonObject view = view(state, viewer, codes.get(i), false);
            view.addProperty("rowIndex", i);
            page.add(view);
        }
        return page;
    }

    private static JsonObject saveCode(StubServer.Call call) {
        State.Account user = call.requireUser();
        JsonObject code;
        if (call.has("id") && call.integer("id", 0) > 0) {
            code = owned(call);
        } else {
            String language = call.str("language");
            if (language == null || language.trim().isEmpty()) {
                throw StubServer.Fault.of(0);
            }
            code = new JsonObject();
            int id = nextCodeId++;
            code.addProperty("id", id);
            code.addProperty("publicId", newPublicId(language.trim()));
            code.addProperty("language", language.trim());
            code.addProperty("name", "");
            code.addProperty("sourceCode", "");
            code.addProperty("isPublic", false);
            code.addProperty("userId", user.id);
            code.addProperty("votes", 0);
            code.addProperty("viewCount", 0);
            code.addProperty("createdDate", StubServer.DateAdapter.format(new Date()));
            code.add("voters", new JsonObject());
            call.state.codes.put(id, code);
        }
        if (call.has("name")) {
            code.addProperty("name", call.str("name"));
        }
        if (call.has("isPublic")) {
            code.addProperty("isPublic", call.bool("isPublic", false));
        }
        if (call.has("code")) {
            code.addProperty("sourceCode", call.str("code"));
        }
        if (call.has("csscode")) {
            code.addProperty("cssCode", call.str("csscode"));
        }
        if (call.has("jscode")) {
            code.addProperty("jsCode", call.str("jscode"));
        }
        code.addProperty("modifiedDate", StubServer.DateAdapter.format(new Date()));
        return codeResult(call, code, true);
    }

    private static String newPublicId(String language) {
        // The app reads a leading "W" as web code and "w" as PHP.
        StringBuilder id = new StringBuilder("web".equals(language) ? "W" : "php".equals(language) ? "w" : "c");
        while (id.length() < 12) {
            id.append(PUBLIC_ID_CHARS.charAt(RANDOM.nextInt(PUBLIC_ID_CHARS.length())));
        }
        return id.toString();
    }

    /** The code of the "id" or "publicId" parameter that the caller may see. */
    private static JsonObject find(StubServer.Call call) {
        JsonObject code = null;
        if (call.has("publicId")) {
            String publicId = call.str("publicId");
            for (JsonObject candidate : call.state.codes.values()) {
                if (candidate.get("publicId").getAsString().equals(publicId)) {
                    code = candidate;
                }
            }
        } else {
            code = call.state.codes.get(call.integer("id", 0));
        }
        State.Account viewer = call.user();
        if (code == null || (!code.get("isPublic").getAsBoolean()
                && (viewer == null || (viewer.id != code.get("userId").getAsInt() && viewer.accessLevel < 2)))) {
            throw StubServer.Fault.of(FAULT_NOT_FOUND);
        }
        return code;
    }

    private static JsonObject codeById(State state, int id) {
        JsonObject code = state.codes.get(id);
        if (code == null) {
            throw StubServer.Fault.of(FAULT_NOT_FOUND);
        }
        return code;
    }

    /** The code of the "id" parameter, which the caller must own. */
    private static JsonObject owned(StubServer.Call call) {
        State.Account user = call.requireUser();
        JsonObject code = codeById(call.state, call.integer("id", 0));
        if (code.get("userId").getAsInt() != user.id && user.accessLevel < 2) {
            throw StubServer.Fault.of(FAULT_NOT_FOUND);
        }
        return code;
    }

    private static JsonObject codeResult(StubServer.Call call, JsonObject code, boolean withSource) {
        JsonObject result = new JsonObject();
        result.add("code", view(call.state, call.user(), code, withSource));
        return result;
    }

    /** The Code JSON for the viewer: author details, the viewer's vote, the comment count. */
    static JsonObject view(State state, State.Account viewer, JsonObject code, boolean withSource) {
        JsonObject view = code.deepCopy();
        JsonObject voters = (JsonObject) view.remove("voters");
        if (!withSource) {
            view.remove("sourceCode");
            view.remove("cssCode");
            view.remove("jsCode");
        }
        int userId = code.get("userId").getAsInt();
        State.Account author = state.accounts.get(userId);
        if (author != null) {
            JsonObject user = state.userJson(author);
            view.addProperty("userName", author.name);
            view.add("avatarUrl", user.get("avatarUrl"));
            view.addProperty("level", state.levelFor(author.xp));
            view.addProperty("xp", author.xp);
            view.addProperty("accessLevel", author.accessLevel);
        }
        view.addProperty("comments", commentCount(state, code));
        view.addProperty("vote", viewer != null && voters.has(String.valueOf(viewer.id)) ? voters.get(String.valueOf(viewer.id)).getAsInt() : 0);
        view.addProperty("isCurrentUser", viewer != null && viewer.id == userId);
        return view;
    }

    private static int commentCount(State state, JsonObject code) {
        int id = code.get("id").getAsInt();
        int comments = 0;
        for (JsonObject comment : state.codeComments.values()) {
            if (comment.get("codeId").getAsInt() == id) {
                comments++;
            }
        }
        return comments;
    }

    /** Sets the caller's vote (-1, 0 or 1) on a code or comment record and updates its total. */
    private static void vote(StubServer.Call call, JsonObject item) {
        State.Account user = call.requireUser();
        int vote = Integer.signum(call.integer("vote", 0));
        JsonObject voters = item.getAsJsonObject("voters");
        String key = String.valueOf(user.id);
        int old = voters.has(key) ? voters.get(key).getAsInt() : 0;
        if (vote == 0) {
            voters.remove(key);
        } else {
            voters.addProperty(key, vote);
        }
        item.addProperty("votes", item.get("votes").getAsInt() + vote - old);
    }

    private static JsonObject voters(StubServer.Call call, JsonObject item, int vote) {
        JsonArray users = new JsonArray();
        State.Account viewer = call.user();
        for (Map.Entry<String, JsonElement> entry : item.getAsJsonObject("voters").entrySet()) {
            State.Account account = call.state.accounts.get(Integer.parseInt(entry.getKey()));
            if (account != null && entry.getValue().getAsInt() == vote) {
                users.add(call.state.profileJson(account, viewer));
            }
        }
        JsonObject result = new JsonObject();
        result.add("users", users);
        return result;
    }

    // Code comments

    private static JsonObject comment(State state, int id) {
        JsonObject comment = state.codeComments.get(id);
        if (comment == null) {
            throw StubServer.Fault.of(FAULT_NOT_FOUND);
        }
        return comment;
    }

    private static List<JsonObject> thread(State state, int codeId) {
        List<JsonObject> thread = new ArrayList<>();
        for (JsonObject comment : state.codeComments.values()) {
            if (comment.get("codeId").getAsInt() == codeId) {
                thread.add(comment);
            }
        }
        return thread;
    }

    /** Top comments by votes (orderBy 2) or newest first, or one comment's replies oldest first. */
    private static List<JsonObject> ordered(List<JsonObject> thread, int parentId, int orderBy) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject comment : thread) {
            if (comment.get("parentId").getAsInt() == parentId) {
                list.add(comment);
            }
        }
        Comparator<JsonObject> oldest = Comparator.comparing((JsonObject c) -> c.get("date").getAsString())
                .thenComparingInt(c -> c.get("id").getAsInt());
        if (parentId != 0) {
            list.sort(oldest);
        } else if (orderBy == 2) {
            list.sort(Comparator.comparingInt((JsonObject c) -> c.get("votes").getAsInt()).reversed().thenComparing(oldest.reversed()));
        } else {
            list.sort(oldest.reversed());
        }
        return list;
    }

    /** The LessonComment JSON: author details, the viewer's vote, the reply count and the place in its list. */
    static JsonObject commentJson(State state, JsonObject comment, int index, State.Account viewer) {
        JsonObject json = comment.deepCopy();
        JsonObject voters = (JsonObject) json.remove("voters");
        State.Account author = state.accounts.get(comment.get("userId").getAsInt());
        if (author != null) {
            json.addProperty("userName", author.name);
            json.add("avatarUrl", state.userJson(author).get("avatarUrl"));
            json.addProperty("level", state.levelFor(author.xp));
            json.addProperty("xp", author.xp);
            json.addProperty("accessLevel", author.accessLevel);
        }
        json.addProperty("index", index);
        json.addProperty("vote", viewer != null && voters.has(String.valueOf(viewer.id)) ? voters.get(String.valueOf(viewer.id)).getAsInt() : 0);
        int id = comment.get("id").getAsInt();
        int replies = 0;
        for (JsonObject other : state.codeComments.values()) {
            if (other.get("parentId").getAsInt() == id) {
                replies++;
            }
        }
        json.addProperty("replies", replies);
        return json;
    }

    private static JsonObject commentResult(State state, JsonObject comment, State.Account viewer) {
        List<JsonObject> thread = thread(state, comment.get("codeId").getAsInt());
        JsonObject result = new JsonObject();
        result.add("comment", commentJson(state, comment,
                ordered(thread, comment.get("parentId").getAsInt(), 0).indexOf(comment), viewer));
        return result;
    }

    /**
     * A page of a code's top comments or of one comment's replies. With findPostId naming a reply,
     * the answer is its thread: the top comment followed by its replies.
     */
    private static JsonObject listComments(StubServer.Call call) {
        State state = call.state;
        int codeId = call.integer("codeId", 0);
        codeById(state, codeId);
        List<JsonObject> thread = thread(state, codeId);
        State.Account viewer = call.user();
        int orderBy = call.integer("orderBy", 0);
        int index = Math.max(0, call.integer("index", 0));
        int count = Math.max(0, call.integer("count", 20));
        JsonObject found = state.codeComments.get(call.integer("findPostId", 0));
        JsonArray comments = new JsonArray();
        if (found != null && thread.contains(found) && found.get("parentId").getAsInt() != 0 && !call.has("parentId")) {
            int parentId = found.get("parentId").getAsInt();
            List<JsonObject> top = ordered(thread, 0, orderBy);
            for (int i = 0; i < top.size(); i++) {
                if (top.get(i).get("id").getAsInt() == parentId) {
                    comments.add(commentJson(state, top.get(i), i, viewer));
                }
            }
            List<JsonObject> replies = ordered(thread, parentId, orderBy);
            for (int i = 0; i < replies.size(); i++) {
                comments.add(commentJson(state, replies.get(i), i, viewer));
            }
        } else {
            List<JsonObject> list = ordered(thread, call.integer("parentId", 0), orderBy);
            for (int i = index; i < list.size() && i < index + count; i++) {
                comments.add(commentJson(state, list.get(i), i, viewer));
            }
        }
        JsonObject result = new JsonObject();
        result.add("comments", comments);
        return result;
    }

    private static JsonObject createComment(StubServer.Call call) {
        State state = call.state;
        State.Account user = call.requireUser();
        int codeId = call.integer("codeId", 0);
        codeById(state, codeId);
        String message = call.str("message");
        if (message == null || message.trim().isEmpty()) {
            throw StubServer.Fault.of(0);
        }
        int parentId = call.integer("parentId", 0);
        if (parentId != 0) {
            JsonObject parent = comment(state, parentId);
            if (parent.get("codeId").getAsInt() != codeId) {
                throw StubServer.Fault.of(FAULT_NOT_FOUND);
            }
            // Replies to a reply join its top comment's thread.
            int grandParent = parent.get("parentId").getAsInt();
            parentId = grandParent != 0 ? grandParent : parentId;
        }
        JsonObject comment = new JsonObject();
        int id = nextCommentId++;
        comment.addProperty("id", id);
        comment.addProperty("codeId", codeId);
        comment.addProperty("parentId", parentId);
        comment.addProperty("userId", user.id);
        comment.addProperty("message", message.trim());
        comment.addProperty("date", StubServer.DateAdapter.format(new Date()));
        comment.addProperty("votes", 0);
        comment.add("voters", new JsonObject());
        state.codeComments.put(id, comment);
        return commentResult(state, comment, user);
    }

    private static JsonObject mentionUsers(StubServer.Call call) {
        String query = call.str("query") != null ? call.str("query").toLowerCase(Locale.ROOT) : "";
        Set<Integer> ids = new LinkedHashSet<>();
        int codeId = call.integer("codeId", call.integer("id", 0));
        JsonObject code = call.state.codes.get(codeId);
        if (code != null) {
            ids.add(code.get("userId").getAsInt());
        }
        for (JsonObject comment : thread(call.state, codeId)) {
            ids.add(comment.get("userId").getAsInt());
        }
        JsonArray users = new JsonArray();
        for (int id : ids) {
            State.Account account = call.state.accounts.get(id);
            if (account != null && account.name.toLowerCase(Locale.ROOT).contains(query)) {
                users.add(call.state.profileJson(account, call.user()));
            }
        }
        JsonObject result = new JsonObject();
        result.add("users", users);
        return result;
    }

    // Running code

    private static JsonObject compile(StubServer.Call call) {
        String language = call.str("language");
        if (!CodeRunner.supports(language)) {
            // The app shows its error text for a failed run.
            throw StubServer.Fault.of(0);
        }
        CodeRunner.Result run = CodeRunner.run(language, call.str("code"), call.str("input"));
        JsonObject result = new JsonObject();
        result.addProperty("output", run.getCombinedOutput());
        return result;
    }
}
