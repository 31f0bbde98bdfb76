// Server stand-in: activity feed, pinned items and user posts of the stand-in backend. Not part of the app.
package com.ralritec.stubserver;

import static com.ralritec.stubserver.StubServer.FAULT_NOT_FOUND;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class FeedActions {
    /** Feed item types the app knows (FeedAdapter.Type). */
    static final int TYPE_USER_POST = 20;
    static final int TYPE_POSTED_CODE = 301;
    static final int TYPE_FOLLOWING = 5;

    private FeedActions() {
    }

    /** User posts, their images and the post backgrounds. */
    static final class Data {
        final Map<Integer, UserPost> posts = new LinkedHashMap<>();
        final Map<String, byte[]> images = new LinkedHashMap<>();
        final Map<Integer, JsonObject> backgrounds = new LinkedHashMap<>();
        /** Follows as feed events: follower, followed and when. */
        final List<long[]> follows = new ArrayList<>();
        int nextPostId = 1;
    }

    static final class UserPost {
        int id;
        int userId;
        String message;
        String imageUrl;
        Integer backgroundId;
        Date date;
        final Map<Integer, Integer> votes = new LinkedHashMap<>();
        int comments;
    }

    static void register(StubServer server) {
        seed(server.getState());
        server.action("Profile/GetFeed", call -> feed(call, false));
        server.action("Profile/GetFeedPosts", call -> feed(call, true));
        server.action("Profile/GetFeedHighlights", FeedActions::highlights);
        server.action("Profile/GetFeedPinnedItems", call -> {
            JsonObject result = new JsonObject();
            result.add("pinnedItems", new JsonArray());
            return result;
        });
        server.action("Profile/GetPostBackgrounds", call -> {
            JsonArray backgrounds = new JsonArray();
            for (JsonObject background : call.state.feed.backgrounds.values()) {
                backgrounds.add(background.deepCopy());
            }
            JsonObject result = new JsonObject();
            result.add("backgrounds", backgrounds);
            return result;
        });
        server.action("Profile/CreatePost", FeedActions::createPost);
        server.action("Profile/EditPost", call -> {
            State.Account user = call.requireUser();
            UserPost post = ownPost(call, user);
            String message = call.str("message");
            if ((message == null || message.trim().isEmpty()) && call.str("imageUrl") == null) {
                throw StubServer.Fault.of(0);
            }
            post.message = message != null ? message.trim() : "";
            post.imageUrl = call.str("imageUrl");
            post.backgroundId = background(call);
            return postResult(call.state, post, user);
        });
        server.action("Profile/DeletePost", call -> {
            State.Account user = call.requireUser();
            UserPost post = ownPost(call, user);
            call.state.feed.posts.remove(post.id);
            return null;
        });
        server.action("Profile/GetPost", call -> {
            UserPost post = call.state.feed.posts.get(call.integer("id", 0));
            if (post == null) {
                throw StubServer.Fault.of(FAULT_NOT_FOUND);
            }
            return postResult(call.state, post, call.user());
        });
        server.action("Profile/VotePost", call -> {
            State.Account user = call.requireUser();
            UserPost post = call.state.feed.posts.get(call.integer("id", 0));
            if (post == null) {
                throw StubServer.Fault.of(FAULT_NOT_FOUND);
            }
            int vote = Integer.signum(call.integer("vote", 0));
            if (vote == 0) {
                post.votes.remove(user.id);
            } else {
                post.votes.put(user.id, vote);
            }
            return postResult(call.state, post, user);
        });
        server.action("Profile/UploadPostImage", call -> {
            call.requireUser();
            if (call.body.length == 0) {
                throw StubServer.Fault.of(0);
            }
            String name = call.query.getOrDefault("name", "image");
            String key = UUID.randomUUID().toString().replace("-", "") + "-" + name;
            call.state.feed.images.put(key, call.body);
            JsonObject result = new JsonObject();
            result.addProperty("imageUrl", server.getServiceHost() + "post-images/" + key);
            return result;
        });
    }

    /** The state's follows are a set; a follow made through the app is also recorded here. */
    static void followed(State state, int followerId, int followedId) {
        state.feed.follows.add(new long[]{followerId, followedId, System.currentTimeMillis()});
    }

    private static Object createPost(StubServer.Call call) {
        State.Account user = call.requireUser();
        String message = call.str("message");
        String imageUrl = call.str("imageUrl");
        if ((message == null || message.trim().isEmpty()) && imageUrl == null) {
            throw StubServer.Fault.of(0);
        }
        UserPost post = new UserPost();
        post.id = call.state.feed.nextPostId++;
        post.userId = user.id;
        post.message = message != null ? message.trim() : "";
        post.imageUrl = imageUrl;
        post.backgroundId = background(call);
        post.date = new Date();
        call.state.feed.posts.put(post.id, post);
        JsonObject result = new JsonObject();
        result.add("post", postItem(call.state, post, user));
        return result;
    }

    private static Integer background(StubServer.Call call) {
        if (!call.has("backgroundId")) {
            return null;
        }
        int id = call.integer("backgroundId", 0);
        if (!call.state.feed.backgrounds.containsKey(id)) {
            throw StubServer.Fault.of(FAULT_NOT_FOUND);
        }
        return id;
    }

    private static UserPost ownPost(StubServer.Call call, State.Account user) {
        UserPost post = call.state.feed.posts.get(call.integer("id", 0));
        if (post == null) {
            throw StubServer.Fault.of(FAULT_NOT_FOUND);
        }
        if (post.userId != user.id && user.accessLevel < 2) {
            throw StubServer.Fault.of(FAULT_NOT_FOUND);
        }
        return post;
    }

    /**
     * The viewer's feed (or, with profileId, one account's): what the viewer and the accounts it
     * follows did, newest first, 'count' items older than fromId or newer than toId.
     */
    private static Object feed(StubServer.Call call, boolean postsOnly) {
        State state = call.state;
        State.Account viewer = call.requireUser();
        List<Integer> actors = new ArrayList<>();
        if (call.has("profileId")) {
            actors.add(call.integer("profileId", 0));
        } else {
            actors.add(viewer.id);
            actors.addAll(viewer.following);
        }
        List<JsonObject> items = items(state, viewer, actors, postsOnly);
        int count = call.integer("count", 20);
        int fromId = call.integer("fromId", 0);
        int toId = call.integer("toId", 0);
        JsonArray feed = new JsonArray();
        boolean past = fromId == 0;
        for (JsonObject item : items) {
            int id = item.get("id").getAsInt();
            if (toId > 0) {
                if (id == toId) {
                    break;
                }
                feed.add(item);
                continue;
            }
            if (past && feed.size() < count) {
                feed.add(item);
            }
            if (id == fromId) {
                past = true;
            }
        }
        JsonObject result = new JsonObject();
        result.add("feed", feed);
        return result;
    }

    private static Object highlights(StubServer.Call call) {
        State.Account viewer = call.requireUser();
        List<Integer> actors = new ArrayList<>();
        for (State.Account account : call.state.accounts.values()) {
            actors.add(account.id);
        }
        List<JsonObject> items = items(call.state, viewer, actors, false);
        int index = call.integer("index", 0);
        int count = call.integer("count", 20);
        JsonArray feed = new JsonArray();
        for (int i = Math.max(0, index); i < items.size() && feed.size() < count; i++) {
            feed.add(items.get(i));
        }
        JsonObject result = new JsonObject();
        result.add("feed", feed);
        return result;
    }

    /** Feed items of the actors' posts, public codes and follows, newest first. */
    private static List<JsonObject> items(State state, State.Account viewer, List<Integer> actors, boolean postsOnly) {
        List<JsonObject> items = new ArrayList<>();
        for (UserPost post : state.feed.posts.values()) {
            if (actors.contains(post.userId)) {
                items.add(postItem(state, post, viewer));
            }
        }
        if (!postsOnly) {
            for (JsonObject code : state.getCodes().values()) {
                int userId = code.get("userId").getAsInt();
                if (actors.contains(userId) && code.get("isPublic").getAsBoolean()) {
                    JsonObject view = new JsonObject();
                    for (Map.Entry<String, JsonElement> entry : code.entrySet()) {
                        if (entry.getValue().isJsonPrimitive()) {
                            view.add(entry.getKey(), entry.getValue());
                        }
                    }
                    view.addProperty("userName", state.accounts.get(userId).name);
                    JsonObject item = item(state, TYPE_POSTED_CODE, 2, code.get("id").getAsInt(), userId,
                            StubServer.DateAdapter.parse(code.get("createdDate").getAsString()));
                    item.add("code", view);
                    items.add(item);
                }
            }
            for (int i = 0; i < state.feed.follows.size(); i++) {
                long[] follow = state.feed.follows.get(i);
                State.Account followed = state.accounts.get((int) follow[1]);
                if (actors.contains((int) follow[0]) && followed != null) {
                    JsonObject item = item(state, TYPE_FOLLOWING, 3, i + 1, (int) follow[0], new Date(follow[2]));
                    item.addProperty("message", followed.name);
                    items.add(item);
                }
            }
        }
        items.sort((a, b) -> Long.compare(b.get("time").getAsLong(), a.get("time").getAsLong()));
        for (JsonObject item : items) {
            item.remove("time");
        }
        return items;
    }

    /** A feed item; its id joins the source's id and kind so it stays the same between pages. */
    private static JsonObject item(State state, int type, int kind, int sourceId, int userId, Date date) {
        JsonObject item = new JsonObject();
        item.addProperty("id", sourceId * 10 + kind);
        item.addProperty("type", type);
        item.addProperty("date", StubServer.DateAdapter.format(date));
        item.addProperty("time", date.getTime());
        State.Account account = state.accounts.get(userId);
        if (account != null) {
            item.add("user", state.userJson(account));
            item.getAsJsonObject("user").remove("email");
        }
        return item;
    }

    private static JsonObject postItem(State state, UserPost post, State.Account viewer) {
        JsonObject item = item(state, TYPE_USER_POST, 1, post.id, post.userId, post.date);
        JsonObject json = postJson(state, post, viewer);
        item.add("userPost", json);
        item.addProperty("votes", json.get("votes").getAsInt());
        item.addProperty("vote", json.get("vote").getAsInt());
        return item;
    }

    private static JsonObject postResult(State state, UserPost post, State.Account viewer) {
        JsonObject result = new JsonObject();
        result.add("post", postJson(state, post, viewer));
        return result;
    }

    /** The UserPost shape the app reads. */
    static JsonObject postJson(State state, UserPost post, State.Account viewer) {
        JsonObject json = new JsonObject();
        State.Account author = state.accounts.get(post.userId);
        json.addProperty("id", post.id);
        json.addProperty("userId", post.userId);
        json.addProperty("message", post.message);
        if (post.imageUrl != null) {
            json.addProperty("imageUrl", post.imageUrl);
        }
        json.addProperty("date", StubServer.DateAdapter.format(post.date));
        if (author != null) {
            json.addProperty("userName", author.name);
            if (author.avatarUrl != null) {
                json.addProperty("avatarUrl", author.avatarUrl);
            }
        }
        int votes = 0;
        for (int vote : post.votes.values()) {
            votes += vote;
        }
        json.addProperty("votes", votes);
        json.addProperty("vote", viewer != null ? post.votes.getOrDefault(viewer.id, 0) : 0);
        json.addProperty("comments", post.comments);
        if (post.backgroundId != null && state.feed.backgrounds.containsKey(post.backgroundId)) {
            json.add("background", state.feed.backgrounds.get(post.backgroundId).deepCopy());
        }
        return json;
    }

    private static void seed(State state) {
        Path file = state.dataDir.resolve("feed.json");
        if (!Files.isRegularFile(file)) {
            return;
        }
        JsonObject data;
        try {
            data = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Server stand-in cannot read " + file, e);
        }
        for (JsonElement element : data.getAsJsonArray("backgrounds")) {
            JsonObject background = element.getAsJsonObject();
            state.feed.backgrounds.put(background.get("id").getAsInt(), background);
        }
        Map<String, State.Account> authors = new LinkedHashMap<>();
        for (JsonElement element : data.getAsJsonArray("authors")) {
            JsonObject author = element.getAsJsonObject();
            State.Account account = state.createAccount(author.get("email").getAsString(), author.get("name").getAsString(), UUID.randomUUID().toString());
            account.xp = author.has("xp") ? author.get("xp").getAsInt() : 0;
            authors.put(author.get("name").getAsString(), account);
        }
        long hour = 3600000L;
        for (JsonElement element : data.getAsJsonArray("posts")) {
            JsonObject series = element.getAsJsonObject();
            int count = series.has("count") ? series.get("count").getAsInt() : 1;
            long newest = System.currentTimeMillis() - (long) (series.get("daysAgo").getAsDouble() * 24 * hour);
            for (int i = 1; i <= count; i++) {
                UserPost post = new UserPost();
                post.id = state.feed.nextPostId++;
                post.userId = authors.get(series.get("author").getAsString()).id;
                post.message = String.format(series.get("message").getAsString(), i);
                post.date = new Date(newest - (count - i) * hour);
                state.feed.posts.put(post.id, post);
            }
        }
    }
}
