// Server stand-in: activity feed, pinned items, the jobs card, user posts with their comments, and profile highlights of the stand-in backend. Not part of the app.
package com.ralritec.stubserver;

import static com.ralritec.stubserver.StubServer.FAULT_NOT_FOUND;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class FeedActions {
    /** Feed item types the app knows (FeedAdapter.Type). */
    static final int TYPE_USER_POST = 20;
    static final int TYPE_POSTED_CODE = 301;
    static final int TYPE_FOLLOWING = 5;
    static final int TYPE_JOB_SUGGESTIONS = -9;
    /** Comment orderings (the comment_filters values): newest first, most votes first. */
    static final int ORDER_RECENT = 1;
    static final int ORDER_VOTES = 2;

    private FeedActions() {
    }

    /** User posts, their images and the post backgrounds. */
    static final class Data {
        final Map<Integer, UserPost> posts = new LinkedHashMap<>();
        final Map<String, byte[]> images = new LinkedHashMap<>();
        final Map<Integer, JsonObject> backgrounds = new LinkedHashMap<>();
        /** Follows as feed events: follower, followed and when. */
        final List<long[]> follows = new ArrayList<>();
        final List<Comment> comments = new ArrayList<>();
        /** The pinned items of feed.json, in the PinnedFeedItem shape the app reads. */
        final List<JsonObject> pinned = new ArrayList<>();
        int nextPostId = 1;
        int nextCommentId = 1;
    }

    static final class UserPost {
        int id;
        int userId;
        String message;
        String imageUrl;
        Integer backgroundId;
        Date date;
        final Map<Integer, Integer> votes = new LinkedHashMap<>();
    }

    /** A comment on a user post, or (parentId set) a reply to one. */
    static class Comment {
        int id;
        int postId;
        int parentId;
        int userId;
        String message;
        Date date;
        final Map<Integer, Integer> votes = new LinkedHashMap<>();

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
        server.action("Profile/GetFeed", call -> feed(call, false));
        server.action("Profile/GetFeedPosts", call -> feed(call, true));
        server.action("Profile/GetFeedHighlights", FeedActions::highlights);
        server.action("Profile/GetFeedComments", FeedActions::profileComments);
        server.action("Profile/GetFeedPinnedItems", call -> {
            JsonArray pinned = new JsonArray();
            for (JsonObject item : call.state.feed.pinned) {
                pinned.add(item.deepCopy());
            }
            JsonObject result = new JsonObject();
            result.add("pinnedItems", pinned);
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
            call.state.feed.comments.removeIf(c -> c.postId == post.id);
            return null;
        });
        server.action("Profile/GetPost", call -> {
            UserPost post = call.state.feed.posts.get(call.integer("id", 0));
            if (post == null) {
                throw StubServer.Fault.of(FAULT_NOT_FOUND);
            }
            return postResult(call.state, post, call.user());
        });
        server.action("Profile/GetPostLikes", call -> voters(call, 1));
        server.action("Profile/GetPostDownvotes", call -> voters(call, -1));
        server.action("Profile/VotePost", call -> {
            State.Account user = call.requireUser();
            UserPost post = call.state.feed.posts.get(call.integer("id", 0));
            if (post == null) {
                throw StubServer.Fault.of(FAULT_NOT_FOUND);
            }
            call.vote(post.votes);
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
        server.route("GET", "/v2/highlights/?", FeedActions::profileHighlights);
        server.action("Discussion/GetPostComments", FeedActions::comments);
        server.action("Discussion/CreatePostComment", FeedActions::createComment);
        server.action("Discussion/EditPostComment", call -> {
            State.Account user = call.requireUser();
            Comment comment = comment(call);
            String message = call.str("message");
            if (comment.userId != user.id) {
                throw StubServer.Fault.of(StubServer.FAULT_BLOCKED);
            }
            if (message == null || message.trim().isEmpty()) {
                throw StubServer.Fault.of(0);
            }
            comment.message = message.trim();
            JsonObject result = new JsonObject();
            result.add("comment", commentJson(call.state, comment, call.state.feed.comments, 0, user));
            return result;
        });
        server.action("Discussion/DeletePostComment", call -> {
            State.Account user = call.requireUser();
            Comment comment = comment(call);
            if (comment.userId != user.id && user.accessLevel < 2) {
                throw StubServer.Fault.of(StubServer.FAULT_BLOCKED);
            }
            call.state.feed.comments.removeIf(c -> c == comment || c.parentId == comment.id);
            return null;
        });
        server.action("Discussion/VotePostComment", call -> {
            call.requireUser();
            call.vote(comment(call).votes);
            return null;
        });
        server.action("Discussion/GetPostCommentCount", call -> {
            JsonObject result = new JsonObject();
            result.addProperty("count", commentCount(call.state, post(call, call.integer("postId", 0)).id));
            return result;
        });
        server.action("Discussion/SearchPostCommentMentionUsers", call -> {
            String query = call.str("query") != null ? call.str("query").toLowerCase(Locale.ROOT) : "";
            List<Integer> ids = new ArrayList<>();
            UserPost post = call.state.feed.posts.get(call.integer("postId", 0));
            if (post != null) {
                ids.add(post.userId);
            }
            for (Comment comment : call.state.feed.comments) {
                if (post != null && comment.postId == post.id && !ids.contains(comment.userId)) {
                    ids.add(comment.userId);
                }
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
        });
    }

    /**
     * A profile's highlights: its chosen skills, latest experience and education, certificate and
     * project counts, badges and, for one's own profile, how complete it is.
     */
    private static Object profileHighlights(StubServer.RestCall call) {
        State.Account viewer = call.requireUser();
        State.Account account = call.state.accounts.get(call.queryInt("userId", viewer.id));
        if (account == null) {
            throw new StubServer.RestError(404, "No user " + call.query("userId"));
        }
        JsonObject highlights = new JsonObject();
        highlights.add("profile", call.state.profileJson(account, viewer));
        JsonArray skills = new JsonArray();
        account.skills.forEach(skills::add);
        highlights.add("skills", skills);
        if (!account.experiences.isEmpty()) {
            highlights.add("experience", account.experiences.get(account.experiences.size() - 1));
        }
        if (!account.educations.isEmpty()) {
            highlights.add("education", account.educations.get(account.educations.size() - 1));
        }
        highlights.addProperty("certificateCount", account.certificates.size());
        int projects = 0;
        for (JsonObject project : account.projects) {
            if (!project.has("isHidden") || !project.get("isHidden").getAsBoolean()) {
                projects++;
            }
        }
        highlights.addProperty("projectCount", projects);
        highlights.add("badges", ProfileActions.badges(call.state, account));
        if (account.id == viewer.id) {
            highlights.add("completeness", RestApi.completeness(account));
        }
        return highlights;
    }

    private static UserPost post(StubServer.Call call, int id) {
        UserPost post = call.state.feed.posts.get(id);
        if (post == null) {
            throw StubServer.Fault.of(FAULT_NOT_FOUND);
        }
        return post;
    }

    /** A page of the accounts that voted the user post up (vote 1) or down (-1). */
    private static Object voters(StubServer.Call call, int vote) {
        State.Account viewer = call.requireUser();
        UserPost post = post(call, call.integer("postId", 0));
        List<State.Account> voters = new ArrayList<>();
        for (Map.Entry<Integer, Integer> entry : post.votes.entrySet()) {
            State.Account voter = call.state.accounts.get(entry.getKey());
            if (entry.getValue() == vote && voter != null) {
                voters.add(voter);
            }
        }
        return FollowActions.users(FollowActions.page(call, voters, viewer));
    }

    private static Comment comment(StubServer.Call call) {
        return comment(call, call.integer("id", 0));
    }

    private static int commentCount(State state, int postId) {
        int count = 0;
        for (Comment comment : state.feed.comments) {
            if (comment.postId == postId) {
                count++;
            }
        }
        return count;
    }

    /**
     * A post's top comments (orderBy 2: most votes first, else newest first) or one comment's
     * replies, oldest first.
     */
    private static List<Comment> thread(State state, int postId, int parentId, int orderBy) {
        List<Comment> list = new ArrayList<>();
        for (Comment comment : state.feed.comments) {
            if (comment.postId == postId && comment.parentId == parentId) {
                list.add(comment);
            }
        }
        Comparator<Comment> oldest = Comparator.comparing((Comment c) -> c.date).thenComparingInt(c -> c.id);
        if (parentId != 0) {
            list.sort(oldest);
        } else if (orderBy == ORDER_VOTES) {
            list.sort(Comparator.comparingInt(Comment::score).reversed().thenComparing(oldest.reversed()));
        } else {
            list.sort(oldest.reversed());
        }
        return list;
    }

    /**
     * A page of comments; with findPostId naming a reply (and no parentId), that reply's parent
     * followed by the parent's replies.
     */
    private static Object comments(StubServer.Call call) {
        State state = call.state;
        UserPost post = post(call, call.integer("postid", 0));
        State.Account viewer = call.user();
        int orderBy = call.integer("orderBy", 0);
        JsonArray comments = new JsonArray();
        Comment found = null;
        for (Comment comment : state.feed.comments) {
            if (comment.postId == post.id && comment.id == call.integer("findPostId", 0)) {
                found = comment;
            }
        }
        if (found != null && found.parentId != 0 && !call.has("parentId")) {
            List<Comment> top = thread(state, post.id, 0, orderBy);
            for (int i = 0; i < top.size(); i++) {
                if (top.get(i).id == found.parentId) {
                    comments.add(commentJson(state, top.get(i), state.feed.comments, i, viewer));
                    List<Comment> replies = thread(state, post.id, found.parentId, orderBy);
                    for (int r = 0; r < replies.size(); r++) {
                        comments.add(commentJson(state, replies.get(r), state.feed.comments, r, viewer));
                    }
                }
            }
        } else {
            List<Comment> list = thread(state, post.id, call.integer("parentId", 0), orderBy);
            int index = Math.max(0, call.integer("index", 0));
            int count = Math.max(0, call.integer("count", 20));
            for (int i = index; i < list.size() && i < index + count; i++) {
                comments.add(commentJson(state, list.get(i), state.feed.comments, i, viewer));
            }
        }
        JsonObject result = new JsonObject();
        result.add("comments", comments);
        return result;
    }

    /** Replies to a reply join its top comment's thread. */
    private static Object createComment(StubServer.Call call) {
        State.Account user = call.requireUser();
        UserPost post = post(call, call.integer("postid", 0));
        String message = call.str("message");
        if (message == null || message.trim().isEmpty()) {
            throw StubServer.Fault.of(0);
        }
        Comment comment = new Comment();
        int parentId = call.integer("parentId", 0);
        if (parentId != 0) {
            Comment parent = comment(call, parentId);
            if (parent.postId != post.id) {
                throw StubServer.Fault.of(FAULT_NOT_FOUND);
            }
            comment.parentId = parent.parentId != 0 ? parent.parentId : parent.id;
        }
        comment.id = call.state.feed.nextCommentId++;
        comment.postId = post.id;
        comment.userId = user.id;
        comment.message = message.trim();
        comment.date = new Date();
        call.state.feed.comments.add(comment);
        JsonObject result = new JsonObject();
        result.add("comment", commentJson(call.state, comment, call.state.feed.comments,
                thread(call.state, post.id, comment.parentId, 0).indexOf(comment), user));
        return result;
    }

    private static Comment comment(StubServer.Call call, int id) {
        for (Comment comment : call.state.feed.comments) {
            if (comment.id == id) {
                return comment;
            }
        }
        throw StubServer.Fault.of(FAULT_NOT_FOUND);
    }

    /** The LessonComment shape the app reads; replies are counted in the comment's thread. */
    static JsonObject commentJson(State state, Comment comment, List<? extends Comment> thread, int index, State.Account viewer) {
        State.Account author = state.accounts.get(comment.userId);
        JsonObject json = new JsonObject();
        json.addProperty("id", comment.id);
        json.addProperty("parentId", comment.parentId);
        json.addProperty("index", index);
        json.addProperty("message", comment.message);
        json.addProperty("date", StubServer.DateAdapter.format(comment.date));
        json.addProperty("userId", comment.userId);
        if (author != null) {
            json.addProperty("userName", author.name);
            if (author.avatarUrl != null) {
                json.addProperty("avatarUrl", author.avatarUrl);
            }
            json.addProperty("level", state.levelFor(author.xp));
            json.addProperty("xp", author.xp);
            json.addProperty("accessLevel", author.accessLevel);
        }
        json.addProperty("votes", comment.score());
        json.addProperty("vote", viewer != null ? comment.votes.getOrDefault(viewer.id, 0) : 0);
        int replies = 0;
        for (Comment other : thread) {
            if (other.parentId == comment.id) {
                replies++;
            }
        }
        json.addProperty("replies", replies);
        return json;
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
     * follows did, newest first, 'count' items older than fromId or newer than toId. While job
     * posts are open, the first page of the viewer's feed holds the jobs card after its first item.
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
        if (!postsOnly && !call.has("profileId") && fromId == 0 && toId == 0 && !items.isEmpty()
                && state.jobs.posts.values().stream().anyMatch(post -> "Active".equals(post.get("status").getAsString()))) {
            JsonObject jobs = new JsonObject();
            jobs.addProperty("id", TYPE_JOB_SUGGESTIONS);
            jobs.addProperty("type", TYPE_JOB_SUGGESTIONS);
            // A second older than the first item, so the app's feed cache, newest first, keeps its place.
            Date first = StubServer.DateAdapter.parse(items.get(0).get("date").getAsString());
            jobs.addProperty("date", StubServer.DateAdapter.format(new Date(first.getTime() - 1000)));
            items.add(1, jobs);
        }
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
        return page(call, items(call.state, viewer, actors, false));
    }

    /** The feed result of the items from "index" on, at most "count" of them. */
    private static JsonObject page(StubServer.Call call, List<JsonObject> items) {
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

    /**
     * What the profile wrote: its comments on course and user lessons, codes and user posts, and its
     * answers to questions, newest first, as the feed items that open each in its place. The filter
     * (the user_comment_filters values) keeps those on lessons (1), codes (2) or posts and questions (3).
     */
    private static Object profileComments(StubServer.Call call) {
        State state = call.state;
        State.Account viewer = call.requireUser();
        int profileId = call.integer("profileId", 0);
        int filter = call.integer("filter", 0);
        List<JsonObject> items = new ArrayList<>();
        if (filter == 0 || filter == 1) {
            for (LearnExtrasActions.Comment comment : state.learnExtras.comments) {
                boolean onUserLesson = comment.family == LearnExtrasActions.Comment.LESSON;
                Integer lessonId = state.lessonOfQuiz.get(comment.targetId);
                if (comment.userId != profileId || !onUserLesson && lessonId == null) {
                    continue;
                }
                JsonObject item = writtenItem(state, (onUserLesson ? 113 : 203) + (comment.parentId != 0 ? 1 : 0), 5, "comment",
                        LearnExtrasActions.commentJson(state, comment, state.learnExtras.comments, 0, viewer), "commented on a lesson");
                if (onUserLesson) {
                    item.add("userLesson", state.learnExtras.userLessons.get(comment.targetId).deepCopy());
                } else {
                    JsonObject course = new JsonObject();
                    course.addProperty("id", state.courseOfModule.get(state.moduleOfLesson.get(lessonId)));
                    item.add("course", course);
                }
                items.add(item);
            }
        }
        if (filter == 0 || filter == 2) {
            for (JsonObject comment : state.codeComments.values()) {
                JsonObject code = state.codes.get(comment.get("codeId").getAsInt());
                if (comment.get("userId").getAsInt() == profileId
                        && (code.get("isPublic").getAsBoolean() || code.get("userId").getAsInt() == viewer.id)) {
                    JsonObject item = writtenItem(state, comment.get("parentId").getAsInt() == 0 ? 303 : 304, 6, "comment",
                            PlaygroundActions.commentJson(state, comment, 0, viewer), "commented on a code");
                    item.add("code", PlaygroundActions.view(state, viewer, code, false));
                    items.add(item);
                }
            }
        }
        if (filter == 0 || filter == 3) {
            for (Comment comment : state.feed.comments) {
                if (comment.userId == profileId) {
                    JsonObject item = writtenItem(state, comment.parentId == 0 ? 21 : 22, 4, "comment",
                            commentJson(state, comment, state.feed.comments, 0, viewer), "commented on a post");
                    item.add("userPost", postJson(state, state.feed.posts.get(comment.postId), viewer));
                    items.add(item);
                }
            }
            for (DiscussionActions.Post post : state.forum.posts.values()) {
                if (post.parentId != 0 && post.userId == profileId) {
                    items.add(writtenItem(state, 202, 7, "post", DiscussionActions.postJson(state, post, viewer), "answered a question"));
                }
            }
        }
        return page(call, newestFirst(items));
    }

    /** The feed item of a comment or answer (under key), with its votes. */
    private static JsonObject writtenItem(State state, int type, int kind, String key, JsonObject written, String title) {
        JsonObject item = item(state, type, kind, written.get("id").getAsInt(), written.get("userId").getAsInt(),
                StubServer.DateAdapter.parse(written.get("date").getAsString()));
        item.add(key, written);
        item.addProperty("title", title);
        item.addProperty("votes", written.get("votes").getAsInt());
        item.addProperty("vote", written.get("vote").getAsInt());
        return item;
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
        return newestFirst(items);
    }

    private static List<JsonObject> newestFirst(List<JsonObject> items) {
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
        item.addProperty("title", "posted");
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
        json.addProperty("comments", commentCount(state, post.id));
        json.addProperty("ordering", ORDER_RECENT);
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
        JsonObject data = State.read(file);
        for (JsonElement element : data.getAsJsonArray("backgrounds")) {
            JsonObject background = element.getAsJsonObject();
            state.feed.backgrounds.put(background.get("id").getAsInt(), background);
        }
        for (JsonElement element : data.getAsJsonArray("pinned")) {
            state.feed.pinned.add(element.getAsJsonObject());
        }
        Map<String, State.Account> authors = state.seedAuthors(data);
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
