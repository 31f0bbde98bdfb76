// Server stand-in: Q&A discussion posts, answers, votes, tags and search of the stand-in backend. Not part of the app.
package com.ralritec.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static com.ralritec.stubserver.StubServer.FAULT_BLOCKED;

/**
 * The Q&A forum: Discussion/Search, GetPost, GetReplies, CreatePost, CreateReply, EditPost,
 * DeletePost, VotePost, ToggleAcceptedAnswer, FollowPost, UnfollowPost, GetTags, GetTaggedCount,
 * SearchMentionUsers, GetPostLikes, the trends list GET /v2/trends/discussions/search, and
 * ReportItem for every kind of reported item. Seed authors and questions come from
 * stubs/server/data/discussion.json.
 */
final class DiscussionActions {
    /** The thread of a missing or deleted question; the app shows its invalid-thread message. */
    private static final int FAULT_NO_POST = FAULT_BLOCKED;
    private static final int MAX_TAGS = 10;

    /** Orderings of Discussion/Search ("orderby"). */
    private static final int ORDER_RECENT = 1;
    private static final int ORDER_POPULAR = 2;
    private static final int ORDER_UNANSWERED = 3;
    private static final int ORDER_QUESTIONS = 5;
    private static final int ORDER_ANSWERS = 6;
    private static final int ORDER_TRENDING = 8;
    private static final int ORDER_DEFAULT = 10;

    /** Reply orderings of Discussion/GetReplies: by votes (accepted first) or by date. */
    private static final int REPLIES_BY_VOTES = 1;
    private static final int REPLIES_BY_DATE = 2;

    private DiscussionActions() {
    }

    /** The forum's posts by id and the reports filed on any item. */
    static final class Forum {
        final Map<Integer, Post> posts = new LinkedHashMap<>();
        final List<JsonObject> reports = new ArrayList<>();
        int nextId = 1;
    }

    /** A question (parentId 0) or an answer. */
    static final class Post {
        int id;
        int parentId;
        int userId;
        String title;
        String message;
        List<String> tags = new ArrayList<>();
        Date date = new Date();
        Integer modifyUserId;
        Date modifyDate;
        boolean isAccepted;
        int viewCount;
        /** Voter id to +1 or -1. */
        final Map<Integer, Integer> votes = new LinkedHashMap<>();
        final Set<Integer> followers = new LinkedHashSet<>();

        int score() {
            int sum = 0;
            for (int vote : votes.values()) {
                sum += vote;
            }
            return sum;
        }
    }

    static void register(StubServer server) {
        seed(server.getState());

        server.action("Discussion/Search", DiscussionActions::search);
        server.action("Discussion/GetPost", call -> {
            Post post = question(call, call.integer("id", 0));
            post.viewCount++;
            return postResult(call.state, post, call.user());
        });
        server.action("Discussion/GetReplies", DiscussionActions::getReplies);
        server.action("Discussion/CreatePost", DiscussionActions::createPost);
        server.action("Discussion/CreateReply", DiscussionActions::createReply);
        server.action("Discussion/EditPost", DiscussionActions::editPost);
        server.action("Discussion/DeletePost", DiscussionActions::deletePost);
        server.action("Discussion/VotePost", DiscussionActions::votePost);
        server.action("Discussion/ToggleAcceptedAnswer", DiscussionActions::toggleAccepted);
        server.action("Discussion/FollowPost", call -> follow(call, true));
        server.action("Discussion/UnfollowPost", call -> follow(call, false));
        server.action("Discussion/GetTags", DiscussionActions::getTags);
        server.action("Discussion/GetTaggedCount", call -> {
            List<String> words = words(call.str("query"));
            int count = 0;
            for (Post post : call.state.forum.posts.values()) {
                if (post.parentId == 0 && matches(post, words)) {
                    count++;
                }
            }
            JsonObject result = new JsonObject();
            result.addProperty("count", count);
            return result;
        });
        server.action("Discussion/SearchMentionUsers", DiscussionActions::searchMentionUsers);
        server.action("Discussion/GetPostLikes", DiscussionActions::getPostLikes);
        server.action("ReportItem", DiscussionActions::reportItem);

        server.route("GET", "/v2/trends/discussions/search", DiscussionActions::trends);
    }

    // Lists

    private static Object search(StubServer.Call call) {
        State.Account viewer = call.user();
        Integer profileId = call.has("profileId") ? call.integer("profileId", 0) : viewer != null ? viewer.id : null;
        List<Post> found = list(call.state, call.integer("orderby", ORDER_DEFAULT), call.str("query"), profileId);
        JsonArray posts = page(call.state, found, call.integer("index", 0), call.integer("count", 20), viewer);
        JsonObject result = new JsonObject();
        result.add("posts", posts);
        return result;
    }

    /**
     * The trends service's list: its filter names an ordering of its own (1 recent, 2 most voted,
     * 4 the default list, 5 trending, 6 a profile's questions).
     */
    private static Object trends(StubServer.RestCall call) {
        int order;
        switch (call.queryInt("filter", 4)) {
            case 1:
                order = ORDER_RECENT;
                break;
            case 2:
                order = ORDER_POPULAR;
                break;
            case 4:
                order = ORDER_DEFAULT;
                break;
            case 5:
                order = ORDER_TRENDING;
                break;
            case 6:
                order = ORDER_QUESTIONS;
                break;
            default:
                throw new StubServer.RestError(400, "Unknown filter " + call.query("filter"));
        }
        State.Account viewer = bearer(call);
        int profileId = call.queryInt("profileId", 0);
        List<Post> found = list(call.state, order, call.query("query"), profileId > 0 ? profileId : null);
        return page(call.state, found, call.queryInt("index", 0), call.queryInt("count", 20), viewer);
    }

    /**
     * Questions (for ORDER_ANSWERS, those the profile answered) matching every word of the query, in
     * the ordering's order.
     */
    private static List<Post> list(State state, int order, String query, Integer profileId) {
        List<String> words = words(query);
        List<Post> found = new ArrayList<>();
        for (Post post : state.forum.posts.values()) {
            boolean wanted;
            switch (order) {
                case ORDER_ANSWERS:
                    wanted = post.parentId == 0 && profileId != null && answers(state, post).stream().anyMatch(a -> a.userId == profileId);
                    break;
                case ORDER_QUESTIONS:
                    wanted = post.parentId == 0 && profileId != null && post.userId == profileId;
                    break;
                case ORDER_UNANSWERED:
                    wanted = post.parentId == 0 && answers(state, post).isEmpty();
                    break;
                default:
                    wanted = post.parentId == 0;
            }
            if (wanted && matches(post, words)) {
                found.add(post);
            }
        }
        Comparator<Post> newest = Comparator.comparing((Post p) -> p.date).reversed();
        switch (order) {
            case ORDER_POPULAR:
                found.sort(Comparator.comparingInt(Post::score).reversed().thenComparing(newest));
                break;
            case ORDER_TRENDING:
            case ORDER_DEFAULT:
                found.sort(Comparator.comparingDouble((Post p) -> -trendScore(state, p)).thenComparing(newest));
                break;
            default:
                found.sort(newest);
        }
        return found;
    }

    /** Votes and answers count, weighed down by age in days. */
    private static double trendScore(State state, Post post) {
        double days = (System.currentTimeMillis() - post.date.getTime()) / 86400000.0;
        return (1 + post.score() + 2.0 * answers(state, post).size() + post.viewCount / 10.0) / Math.pow(days + 2, 1.5);
    }

    private static List<String> words(String query) {
        List<String> words = new ArrayList<>();
        if (query != null) {
            for (String word : query.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
                if (!word.isEmpty()) {
                    words.add(word);
                }
            }
        }
        return words;
    }

    /** Every word is one of the question's tags or appears in its title or message. */
    private static boolean matches(Post question, List<String> words) {
        String text = (question.title + "\n" + question.message).toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (!question.tags.contains(word) && !text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static JsonArray page(State state, List<Post> posts, int index, int count, State.Account viewer) {
        JsonArray page = new JsonArray();
        for (int i = Math.max(index, 0); i < posts.size() && page.size() < count; i++) {
            JsonObject json = postJson(state, posts.get(i), viewer);
            json.addProperty("index", i);
            page.add(json);
        }
        return page;
    }

    private static Object getReplies(StubServer.Call call) {
        Post question = question(call, call.integer("postid", 0));
        State.Account viewer = call.user();
        int order = call.integer("orderby", REPLIES_BY_VOTES);
        List<Post> answers = answers(call.state, question);
        Comparator<Post> oldest = Comparator.comparing((Post p) -> p.date);
        if (order == REPLIES_BY_DATE) {
            answers.sort(oldest);
        } else {
            answers.sort(Comparator.comparing((Post p) -> !p.isAccepted).thenComparing(Comparator.comparingInt(Post::score).reversed()).thenComparing(oldest));
        }
        int count = Math.max(call.integer("count", 20), 1);
        int index = call.integer("index", 0);
        int find = call.integer("findPostId", 0);
        for (int i = 0; find > 0 && i < answers.size(); i++) {
            if (answers.get(i).id == find) {
                index = i / count * count;
            }
        }
        JsonObject result = new JsonObject();
        result.add("posts", page(call.state, answers, index, count, viewer));
        return result;
    }

    private static List<Post> answers(State state, Post question) {
        List<Post> answers = new ArrayList<>();
        for (Post post : state.forum.posts.values()) {
            if (post.parentId == question.id) {
                answers.add(post);
            }
        }
        return answers;
    }

    // Writing

    private static Object createPost(StubServer.Call call) {
        State.Account user = call.requireUser();
        String title = trimmed(call.str("title"));
        String message = trimmed(call.str("message"));
        List<String> tags = tags(call);
        if (title.isEmpty() || tags.isEmpty() || tags.size() > MAX_TAGS) {
            throw StubServer.Fault.of(0);
        }
        Post post = new Post();
        post.id = call.state.forum.nextId++;
        post.userId = user.id;
        post.title = title;
        post.message = message;
        post.tags = tags;
        post.followers.add(user.id);
        call.state.forum.posts.put(post.id, post);
        return postResult(call.state, post, user);
    }

    private static Object createReply(StubServer.Call call) {
        State.Account user = call.requireUser();
        Post question = question(call, call.integer("postId", 0));
        String message = trimmed(call.str("message"));
        if (message.isEmpty()) {
            throw StubServer.Fault.of(0);
        }
        Post answer = new Post();
        answer.id = call.state.forum.nextId++;
        answer.parentId = question.id;
        answer.userId = user.id;
        answer.message = message;
        call.state.forum.posts.put(answer.id, answer);
        question.followers.add(user.id);
        return postResult(call.state, answer, user);
    }

    /**
     * The author or an admin edits; a question takes a new title and tags when they are sent.
     */
    private static Object editPost(StubServer.Call call) {
        State.Account user = call.requireUser();
        Post post = ownPost(call, user);
        String message = trimmed(call.str("message"));
        if (post.parentId != 0 && message.isEmpty()) {
            throw StubServer.Fault.of(0);
        }
        if (post.parentId == 0 && call.has("title")) {
            String title = trimmed(call.str("title"));
            if (title.isEmpty()) {
                throw StubServer.Fault.of(0);
            }
            post.title = title;
        }
        if (post.parentId == 0 && call.has("tags")) {
            List<String> tags = tags(call);
            if (tags.isEmpty() || tags.size() > MAX_TAGS) {
                throw StubServer.Fault.of(0);
            }
            post.tags = tags;
        }
        post.message = message;
        post.modifyUserId = user.id;
        post.modifyDate = new Date();
        return postResult(call.state, post, user);
    }

    /** Deleting a question deletes its answers too. */
    private static Object deletePost(StubServer.Call call) {
        State.Account user = call.requireUser();
        Post post = ownPost(call, user);
        call.state.forum.posts.values().removeIf(p -> p == post || p.parentId == post.id);
        return null;
    }

    private static Object votePost(StubServer.Call call) {
        call.requireUser();
        call.vote(post(call, call.integer("id", 0)).votes);
        return null;
    }

    /** Only the question's author (or an admin) accepts; accepting one answer unaccepts the rest. */
    private static Object toggleAccepted(StubServer.Call call) {
        State.Account user = call.requireUser();
        Post answer = post(call, call.integer("id", 0));
        Post question = answer.parentId != 0 ? call.state.forum.posts.get(answer.parentId) : null;
        if (question == null) {
            throw StubServer.Fault.of(FAULT_NO_POST);
        }
        if (question.userId != user.id && !isAdmin(user)) {
            throw StubServer.Fault.of(0);
        }
        boolean accepted = call.bool("accepted", !answer.isAccepted);
        if (accepted) {
            for (Post other : answers(call.state, question)) {
                other.isAccepted = false;
            }
        }
        answer.isAccepted = accepted;
        return null;
    }

    private static Object follow(StubServer.Call call, boolean following) {
        State.Account user = call.requireUser();
        Post question = question(call, call.integer("id", 0));
        if (following) {
            question.followers.add(user.id);
        } else {
            question.followers.remove(user.id);
        }
        return null;
    }

    private static Object reportItem(StubServer.Call call) {
        State.Account user = call.requireUser();
        int itemType = call.integer("itemType", 0);
        int itemId = call.integer("itemId", 0);
        // Q&A posts (type 2) and users (type 1) are checked here; other areas' items are filed as sent.
        if (itemType == 2 && !call.state.forum.posts.containsKey(itemId) || itemType == 1 && !call.state.accounts.containsKey(itemId)) {
            throw StubServer.Fault.of(StubServer.FAULT_NOT_FOUND);
        }
        JsonObject report = new JsonObject();
        report.addProperty("userId", user.id);
        report.addProperty("itemType", itemType);
        report.addProperty("itemId", itemId);
        report.addProperty("reason", call.integer("reason", 0));
        if (call.has("message")) {
            report.addProperty("message", call.str("message"));
        }
        report.addProperty("date", StubServer.DateAdapter.format(new Date()));
        call.state.forum.reports.add(report);
        return null;
    }

    // Tags and people

    /** Tags in use that start with (then contain) the query, the most used first. */
    private static Object getTags(StubServer.Call call) {
        String query = trimmed(call.str("query")).toLowerCase(Locale.ROOT);
        Map<String, Integer> uses = new LinkedHashMap<>();
        for (Post post : call.state.forum.posts.values()) {
            for (String tag : post.tags) {
                if (tag.contains(query)) {
                    uses.merge(tag, 1, Integer::sum);
                }
            }
        }
        List<String> tags = new ArrayList<>(uses.keySet());
        tags.sort(Comparator.comparing((String t) -> !t.startsWith(query)).thenComparing(t -> -uses.get(t)).thenComparing(t -> t));
        JsonArray list = new JsonArray();
        for (int i = 0; i < tags.size() && i < 10; i++) {
            list.add(tags.get(i));
        }
        JsonObject result = new JsonObject();
        result.add("tags", list);
        return result;
    }

    /**
     * People whose name starts with (then contains) the query: those in the thread first, then
     * everyone else.
     */
    private static Object searchMentionUsers(StubServer.Call call) {
        State.Account user = call.requireUser();
        String query = trimmed(call.str("query")).toLowerCase(Locale.ROOT);
        Set<Integer> inThread = new LinkedHashSet<>();
        Post question = call.state.forum.posts.get(call.integer("postId", 0));
        if (question != null) {
            inThread.add(question.userId);
            for (Post answer : answers(call.state, question)) {
                inThread.add(answer.userId);
            }
        }
        List<State.Account> found = new ArrayList<>();
        for (State.Account account : call.state.accounts.values()) {
            if (account.id != user.id && account.name.toLowerCase(Locale.ROOT).contains(query)) {
                found.add(account);
            }
        }
        found.sort(Comparator.comparing((State.Account a) -> !inThread.contains(a.id))
                .thenComparing(a -> !a.name.toLowerCase(Locale.ROOT).startsWith(query))
                .thenComparing(a -> a.name));
        JsonArray users = new JsonArray();
        for (int i = 0; i < found.size() && i < 10; i++) {
            users.add(call.state.profileJson(found.get(i), user));
        }
        JsonObject result = new JsonObject();
        result.add("users", users);
        return result;
    }

    /** The people who voted a post up. */
    private static Object getPostLikes(StubServer.Call call) {
        State.Account user = call.requireUser();
        Post post = post(call, call.integer("postId", 0));
        JsonArray users = new JsonArray();
        for (Map.Entry<Integer, Integer> vote : post.votes.entrySet()) {
            State.Account voter = call.state.accounts.get(vote.getKey());
            if (vote.getValue() > 0 && voter != null) {
                users.add(call.state.profileJson(voter, user));
            }
        }
        JsonObject result = new JsonObject();
        result.add("users", users);
        return result;
    }

    // Lookups and JSON

    private static Post post(StubServer.Call call, int id) {
        Post post = call.state.forum.posts.get(id);
        if (post == null) {
            throw StubServer.Fault.of(FAULT_NO_POST);
        }
        return post;
    }

    private static Post question(StubServer.Call call, int id) {
        Post post = post(call, id);
        if (post.parentId != 0) {
            throw StubServer.Fault.of(FAULT_NO_POST);
        }
        return post;
    }

    private static Post ownPost(StubServer.Call call, State.Account user) {
        Post post = post(call, call.integer("id", 0));
        if (post.userId != user.id && !isAdmin(user)) {
            throw StubServer.Fault.of(0);
        }
        return post;
    }

    private static boolean isAdmin(State.Account user) {
        return (user.accessLevel & 4) != 0;
    }

    private static List<String> tags(StubServer.Call call) {
        Set<String> tags = new LinkedHashSet<>();
        if (call.has("tags") && call.params.get("tags").isJsonArray()) {
            for (JsonElement tag : call.params.getAsJsonArray("tags")) {
                String name = tag.getAsString().trim().toLowerCase(Locale.ROOT);
                if (!name.isEmpty()) {
                    tags.add(name);
                }
            }
        }
        return new ArrayList<>(tags);
    }

    private static String trimmed(String text) {
        return text == null ? "" : text.trim();
    }

    private static State.Account bearer(StubServer.RestCall call) {
        String token = call.authorization;
        if (token != null && token.regionMatches(true, 0, "Bearer ", 0, 7)) {
            token = token.substring(7).trim();
        }
        Integer userId = token != null ? call.state.tokens.get(token) : null;
        return userId != null ? call.state.accounts.get(userId) : null;
    }

    private static JsonObject postResult(State state, Post post, State.Account viewer) {
        JsonObject result = new JsonObject();
        result.add("post", postJson(state, post, viewer));
        return result;
    }

    /** The app's Post shape, with the viewer's own vote and follow. */
    static JsonObject postJson(State state, Post post, State.Account viewer) {
        JsonObject json = new JsonObject();
        json.addProperty("id", post.id);
        json.addProperty("parentId", post.parentId);
        State.Account author = state.accounts.get(post.userId);
        json.addProperty("userId", post.userId);
        if (author != null) {
            json.addProperty("userName", author.name);
            json.addProperty("level", state.levelFor(author.xp));
            json.addProperty("xp", author.xp);
            json.addProperty("accessLevel", author.accessLevel);
            if (author.avatarUrl != null) {
                json.addProperty("avatarUrl", author.avatarUrl);
            }
        }
        if (post.title != null) {
            json.addProperty("title", post.title);
        }
        json.addProperty("message", post.message);
        JsonArray tags = new JsonArray();
        post.tags.forEach(tags::add);
        json.add("tags", tags);
        json.addProperty("date", StubServer.DateAdapter.format(post.date));
        json.addProperty("votes", post.score());
        json.addProperty("vote", viewer != null ? post.votes.getOrDefault(viewer.id, 0) : 0);
        json.addProperty("viewCount", post.viewCount);
        json.addProperty("isAccepted", post.isAccepted);
        if (post.parentId == 0) {
            json.addProperty("answers", answers(state, post).size());
            json.addProperty("isFollowing", viewer != null && post.followers.contains(viewer.id));
            json.addProperty("ordering", REPLIES_BY_VOTES);
        }
        if (post.modifyUserId != null) {
            json.addProperty("modifyUserId", post.modifyUserId);
            json.addProperty("modifyDate", StubServer.DateAdapter.format(post.modifyDate));
            State.Account editor = state.accounts.get(post.modifyUserId);
            if (editor != null) {
                json.addProperty("modifyUserName", editor.name);
            }
        }
        return json;
    }

    // Seed

    /**
     * Seed authors (accounts nobody can sign in to) and their questions, answers and votes, dated
     * the given number of days back.
     */
    private static void seed(State state) {
        Path file = state.dataDir.resolve("discussion.json");
        if (!Files.isRegularFile(file)) {
            return;
        }
        JsonObject data = State.read(file);
        Map<String, State.Account> authors = state.seedAuthors(data);
        long day = 86400000L;
        for (JsonElement element : data.getAsJsonArray("questions")) {
            JsonObject q = element.getAsJsonObject();
            Post question = seedPost(state, authors, q, 0, day);
            question.title = q.get("title").getAsString();
            for (JsonElement tag : q.getAsJsonArray("tags")) {
                question.tags.add(tag.getAsString());
            }
            question.followers.add(question.userId);
            question.viewCount = q.has("views") ? q.get("views").getAsInt() : 0;
            if (q.has("answers")) {
                for (JsonElement a : q.getAsJsonArray("answers")) {
                    Post answer = seedPost(state, authors, a.getAsJsonObject(), question.id, day);
                    answer.isAccepted = a.getAsJsonObject().has("accepted") && a.getAsJsonObject().get("accepted").getAsBoolean();
                }
            }
        }
    }

    private static Post seedPost(State state, Map<String, State.Account> authors, JsonObject data, int parentId, long day) {
        Post post = new Post();
        post.id = state.forum.nextId++;
        post.parentId = parentId;
        post.userId = authors.get(data.get("author").getAsString()).id;
        post.message = data.get("message").getAsString();
        post.date = new Date(System.currentTimeMillis() - (long) (data.get("daysAgo").getAsDouble() * day));
        if (data.has("upvotedBy")) {
            for (JsonElement name : data.getAsJsonArray("upvotedBy")) {
                post.votes.put(authors.get(name.getAsString()).id, 1);
            }
        }
        state.forum.posts.put(post.id, post);
        return post;
    }
}
