// Server stand-in: lesson comments, bookmarks, collections, glossary, daily quiz, certificate actions of the stand-in backend. Not part of the app.
package com.ralritec.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import static com.ralritec.stubserver.StubServer.FAULT_BLOCKED;
import static com.ralritec.stubserver.StubServer.FAULT_NOT_FOUND;

/**
 * Lesson comments (course quizzes and lesson parts by quiz id, user lessons by lesson id), user
 * lessons and course lessons with their authors, bookmarks, lesson collections and search, course
 * glossaries, the daily quiz and course certificates. Lessons, collections and glossaries come
 * from stubs/server/data/extras.json; the authors become accounts.
 */
final class LearnExtrasActions {
    static final int ITEM_LESSON = 2;
    static final int ITEM_COURSE_LESSON = 3;
    static final int ORDER_VOTES = 2;

    private LearnExtrasActions() {
    }

    /**
     * This area's part of the state.
     */
    static final class Extras {
        final Map<Integer, JsonObject> userLessons = new LinkedHashMap<>();
        final Map<Integer, JsonObject> courseLessons = new LinkedHashMap<>();
        final Map<Integer, JsonObject> collections = new LinkedHashMap<>();
        final Map<Integer, Integer> courseLessonOfPart = new HashMap<>();
        final List<Comment> comments = new ArrayList<>();
        /** Account id to bookmarked "itemType:id" keys, latest first. */
        final Map<Integer, LinkedHashSet<String>> bookmarks = new HashMap<>();
        int nextCommentId = 1;
    }

    /**
     * One comment. Quiz comments (family QUIZ) hang on a course quiz or a lesson part and have
     * type 0 or 3; user lesson comments (family LESSON) hang on a user lesson.
     */
    static final class Comment extends FeedActions.Comment {
        static final int QUIZ = 0;
        static final int LESSON = 1;

        int family;
        int targetId;
        int type;
    }

    static void register(StubServer server) {
        State state = server.getState();
        state.learnExtras = load(state);

        server.action("Discussion/GetLessonComments", call -> listComments(call, Comment.QUIZ));
        server.action("Discussion/CreateLessonComment", call -> createComment(call, Comment.QUIZ));
        server.action("Discussion/EditLessonComment", LearnExtrasActions::editComment);
        server.action("Discussion/DeleteLessonComment", LearnExtrasActions::deleteComment);
        server.action("Discussion/VoteLessonComment", LearnExtrasActions::voteComment);
        server.action("Discussion/GetLessonCommentCount", call -> count(commentCount(call.state, Comment.QUIZ,
                call.integer("quizId", 0), listType(call.integer("type", 0)))));
        server.action("Discussion/SearchLessonCommentMentionUsers", call -> mentionUsers(call, Comment.QUIZ,
                call.integer("quizId", 0), listType(call.integer("type", 0))));
        server.action("Discussion/GetUserLessonComments", call -> listComments(call, Comment.LESSON));
        server.action("Discussion/CreateUserLessonComment", call -> createComment(call, Comment.LESSON));
        server.action("Discussion/EditUserLessonComment", LearnExtrasActions::editComment);
        server.action("Discussion/DeleteUserLessonComment", LearnExtrasActions::deleteComment);
        server.action("Discussion/VoteUserLessonComment", LearnExtrasActions::voteComment);
        server.action("Discussion/GetUserLessonCommentCount", call -> count(commentCount(call.state, Comment.LESSON,
                call.integer("lessonId", 0), 0)));
        server.action("Discussion/SearchUserLessonCommentMentionUsers", call -> mentionUsers(call, Comment.LESSON,
                call.integer("lessonId", 0), 0));
        server.action("GetCourseCommentCount", LearnExtrasActions::courseCommentCount);

        server.action("GetLesson", call -> lessonResult(call, ITEM_LESSON, true));
        server.action("GetLessonMinimal", call -> lessonResult(call, ITEM_LESSON, false));
        server.action("GetCourseLesson", call -> lessonResult(call, ITEM_COURSE_LESSON, true));
        server.action("GetCourseLessonMinimal", call -> lessonResult(call, ITEM_COURSE_LESSON, false));
        server.action("GetLessonsByAuthor", LearnExtrasActions::lessonsByAuthor);
        server.action("SearchLessons", LearnExtrasActions::searchLessons);
        server.action("GetCourseAdditionalLessons", LearnExtrasActions::additionalLessons);
        server.action("GetCollections", LearnExtrasActions::getCollections);
        server.action("GetCollection", call -> {
            JsonObject result = new JsonObject();
            result.add("collection", collectionJson(call, collection(call, "id"), 0));
            return result;
        });
        server.action("GetCollectionItems", call -> lessons(page(call, collectionItems(call, collection(call, "collectionId")))));

        server.action("BookmarkLesson", LearnExtrasActions::bookmarkLesson);
        server.action("IsLessonBookmarked", call -> {
            State.Account user = call.requireUser();
            lesson(call.state, call.integer("type", ITEM_LESSON), call.integer("id", 0));
            JsonObject result = new JsonObject();
            result.addProperty("bookmarked", isBookmarked(call.state, user, call.integer("type", ITEM_LESSON), call.integer("id", 0)));
            return result;
        });
        server.action("GetBookmarkedItems", LearnExtrasActions::bookmarkedItems);

        server.action("GetDailyQuiz", LearnExtrasActions::dailyQuiz);
        server.action("DownloadCertificate", LearnExtrasActions::certificate);
    }

    // Data

    private static Extras load(State state) {
        Path file = state.dataDir.resolve("extras.json");
        JsonObject data = State.read(file);
        Extras extras = new Extras();
        Map<String, Integer> authors = new HashMap<>();
        for (JsonElement element : data.getAsJsonArray("authors")) {
            JsonObject author = element.getAsJsonObject();
            State.Account account = state.findByEmail(author.get("email").getAsString());
            if (account == null) {
                account = state.createAccount(author.get("email").getAsString(), author.get("name").getAsString(),
                        UUID.randomUUID().toString());
                account.countryCode = author.has("countryCode") ? author.get("countryCode").getAsString() : null;
                account.xp = author.has("xp") ? author.get("xp").getAsInt() : 0;
            }
            authors.put(author.get("key").getAsString(), account.id);
        }
        for (JsonElement element : data.getAsJsonArray("userLessons")) {
            JsonObject lesson = element.getAsJsonObject().deepCopy();
            lesson.addProperty("userId", authors.get(lesson.remove("author").getAsString()));
            extras.userLessons.put(lesson.get("id").getAsInt(), lesson);
        }
        for (JsonElement element : data.getAsJsonArray("courseLessons")) {
            JsonObject lesson = element.getAsJsonObject().deepCopy();
            lesson.addProperty("userId", authors.get(lesson.remove("author").getAsString()));
            int id = lesson.get("id").getAsInt();
            extras.courseLessons.put(id, lesson);
            for (JsonElement part : lesson.getAsJsonArray("parts")) {
                extras.courseLessonOfPart.put(part.getAsJsonObject().get("id").getAsInt(), id);
            }
        }
        for (JsonElement element : data.getAsJsonArray("collections")) {
            JsonObject collection = element.getAsJsonObject();
            extras.collections.put(collection.get("id").getAsInt(), collection);
        }
        // Courses that come without a glossary get theirs from this file.
        JsonObject glossaries = data.getAsJsonObject("glossaries");
        for (Map.Entry<String, JsonElement> entry : glossaries.entrySet()) {
            JsonObject course = state.courses.get(Integer.valueOf(entry.getKey()));
            if (course != null && (!course.has("glossary") || course.getAsJsonArray("glossary").size() == 0)) {
                course.add("glossary", entry.getValue().deepCopy());
            }
        }
        return extras;
    }

    private static Extras extras(StubServer.Call call) {
        return call.state.learnExtras;
    }

    private static JsonObject count(int count) {
        JsonObject result = new JsonObject();
        result.addProperty("count", count);
        return result;
    }

    /**
     * Lists and counts know two quiz comment kinds: quiz pages (3) and everything else (0).
     */
    private static int listType(int type) {
        return type == 3 ? 3 : 0;
    }

    // Lesson comments

    private static boolean targetExists(State state, int family, int targetId) {
        if (family == Comment.LESSON) {
            return state.learnExtras.userLessons.containsKey(targetId);
        }
        return state.lessonOfQuiz.containsKey(targetId) || state.learnExtras.courseLessonOfPart.containsKey(targetId);
    }

    private static List<Comment> thread(State state, int family, int targetId, int type) {
        List<Comment> list = new ArrayList<>();
        for (Comment comment : state.learnExtras.comments) {
            if (comment.family == family && comment.targetId == targetId && comment.type == type) {
                list.add(comment);
            }
        }
        return list;
    }

    private static int commentCount(State state, int family, int targetId, int type) {
        return thread(state, family, targetId, type).size();
    }

    private static Comment comment(StubServer.Call call) {
        int id = call.integer("id", 0);
        for (Comment comment : extras(call).comments) {
            if (comment.id == id) {
                return comment;
            }
        }
        throw StubServer.Fault.of(FAULT_NOT_FOUND);
    }

    /**
     * Top comments in the asked order (2: most votes first, else newest first), or the replies of
     * one comment oldest first.
     */
    private static List<Comment> ordered(List<Comment> thread, int parentId, int orderBy) {
        List<Comment> list = new ArrayList<>();
        for (Comment comment : thread) {
            if (comment.parentId == parentId) {
                list.add(comment);
            }
        }
        if (parentId != 0) {
            list.sort(Comparator.comparing((Comment c) -> c.date).thenComparingInt(c -> c.id));
        } else if (orderBy == ORDER_VOTES) {
            list.sort(Comparator.comparingInt(Comment::score).reversed().thenComparing((Comment c) -> c.date, Comparator.reverseOrder()));
        } else {
            list.sort(Comparator.comparing((Comment c) -> c.date, Comparator.reverseOrder()).thenComparing(c -> -c.id));
        }
        return list;
    }

    static JsonObject commentJson(State state, Comment comment, List<Comment> thread, int index, State.Account viewer) {
        JsonObject json = FeedActions.commentJson(state, comment, thread, index, viewer);
        if (comment.family == Comment.QUIZ) {
            json.addProperty("quizId", comment.targetId);
        }
        json.addProperty("type", comment.type);
        return json;
    }

    /**
     * A page of top comments or of one comment's replies. With findPostId naming a reply, the
     * answer is that reply's thread: its parent followed by the parent's replies.
     */
    private static Object listComments(StubServer.Call call, int family) {
        State state = call.state;
        int targetId = family == Comment.LESSON ? call.integer("lessonId", 0) : call.integer("quizId", 0);
        int type = family == Comment.LESSON ? 0 : listType(call.integer("type", 0));
        if (!targetExists(state, family, targetId)) {
            throw StubServer.Fault.of(FAULT_NOT_FOUND);
        }
        List<Comment> thread = thread(state, family, targetId, type);
        State.Account viewer = call.user();
        int orderBy = call.integer("orderBy", 0);
        int index = Math.max(0, call.integer("index", 0));
        int count = Math.max(0, call.integer("count", 20));
        JsonArray comments = new JsonArray();
        int findId = call.integer("findPostId", 0);
        Comment found = null;
        for (Comment comment : thread) {
            if (comment.id == findId) {
                found = comment;
            }
        }
        if (found != null && found.parentId != 0 && !call.has("parentId")) {
            Comment parent = null;
            List<Comment> top = ordered(thread, 0, orderBy);
            for (int i = 0; i < top.size(); i++) {
                if (top.get(i).id == found.parentId) {
                    parent = top.get(i);
                    comments.add(commentJson(state, parent, thread, i, viewer));
                }
            }
            List<Comment> replies = ordered(thread, found.parentId, orderBy);
            for (int i = 0; parent != null && i < replies.size(); i++) {
                comments.add(commentJson(state, replies.get(i), thread, i, viewer));
            }
        } else {
            List<Comment> list = ordered(thread, call.integer("parentId", 0), orderBy);
            for (int i = index; i < list.size() && i < index + count; i++) {
                comments.add(commentJson(state, list.get(i), thread, i, viewer));
            }
        }
        JsonObject result = new JsonObject();
        result.add("comments", comments);
        return result;
    }

    private static Object createComment(StubServer.Call call, int family) {
        State state = call.state;
        State.Account user = call.requireUser();
        int targetId = family == Comment.LESSON ? call.integer("lessonId", 0) : call.integer("quizId", 0);
        String message = call.str("message");
        if (!targetExists(state, family, targetId) || message == null || message.trim().isEmpty()) {
            throw StubServer.Fault.of(FAULT_NOT_FOUND);
        }
        Comment comment = new Comment();
        comment.family = family;
        comment.targetId = targetId;
        comment.type = family == Comment.LESSON ? 0 : listType(call.integer("type", 0));
        int parentId = call.integer("parentId", 0);
        if (parentId != 0) {
            Comment parent = null;
            for (Comment other : thread(state, family, targetId, comment.type)) {
                if (other.id == parentId) {
                    parent = other;
                }
            }
            if (parent == null) {
                throw StubServer.Fault.of(FAULT_NOT_FOUND);
            }
            // Replies to a reply join its top comment's thread.
            comment.parentId = parent.parentId != 0 ? parent.parentId : parent.id;
        }
        comment.id = extras(call).nextCommentId++;
        comment.userId = user.id;
        comment.message = message.trim();
        comment.date = new Date();
        extras(call).comments.add(comment);
        JsonObject result = new JsonObject();
        List<Comment> thread = thread(state, family, targetId, comment.type);
        result.add("comment", commentJson(state, comment, thread, ordered(thread, comment.parentId, 0).indexOf(comment), user));
        return result;
    }

    private static Object editComment(StubServer.Call call) {
        State.Account user = call.requireUser();
        Comment comment = comment(call);
        String message = call.str("message");
        if (comment.userId != user.id) {
            throw StubServer.Fault.of(FAULT_BLOCKED);
        }
        if (message == null || message.trim().isEmpty()) {
            throw StubServer.Fault.of(FAULT_NOT_FOUND);
        }
        comment.message = message.trim();
        JsonObject result = new JsonObject();
        List<Comment> thread = thread(call.state, comment.family, comment.targetId, comment.type);
        result.add("comment", commentJson(call.state, comment, thread, ordered(thread, comment.parentId, 0).indexOf(comment), user));
        return result;
    }

    /**
     * The author or an admin (access level 4) deletes a comment, and its replies go with it.
     */
    private static Object deleteComment(StubServer.Call call) {
        State.Account user = call.requireUser();
        Comment comment = comment(call);
        if (comment.userId != user.id && (user.accessLevel & 4) == 0) {
            throw StubServer.Fault.of(FAULT_BLOCKED);
        }
        extras(call).comments.removeIf(c -> c == comment || (comment.parentId == 0 && c.parentId == comment.id
                && c.family == comment.family && c.targetId == comment.targetId));
        return null;
    }

    private static Object voteComment(StubServer.Call call) {
        State.Account user = call.requireUser();
        Comment comment = comment(call);
        int vote = Integer.signum(call.integer("vote", 0));
        if (vote == 0) {
            comment.votes.remove(user.id);
        } else {
            comment.votes.put(user.id, vote);
        }
        return null;
    }

    private static Object mentionUsers(StubServer.Call call, int family, int targetId, int type) {
        State state = call.state;
        String query = call.str("query") != null ? call.str("query").toLowerCase(Locale.ROOT) : "";
        Set<Integer> ids = new LinkedHashSet<>();
        for (Comment comment : thread(state, family, targetId, type)) {
            ids.add(comment.userId);
        }
        JsonArray users = new JsonArray();
        for (int id : ids) {
            State.Account account = state.accounts.get(id);
            if (account != null && account.name.toLowerCase(Locale.ROOT).contains(query)) {
                users.add(state.profileJson(account, call.user()));
            }
        }
        JsonObject result = new JsonObject();
        result.add("users", users);
        return result;
    }

    /**
     * Comments on each lesson of the course: those on its quizzes, of both kinds.
     */
    private static Object courseCommentCount(StubServer.Call call) {
        State state = call.state;
        int courseId = call.integer("courseId", 0);
        if (!state.courses.containsKey(courseId)) {
            throw StubServer.Fault.of(FAULT_NOT_FOUND);
        }
        JsonObject counts = new JsonObject();
        for (JsonElement m : state.courses.get(courseId).getAsJsonArray("modules")) {
            for (JsonElement l : m.getAsJsonObject().getAsJsonArray("lessons")) {
                int lessonId = l.getAsJsonObject().get("id").getAsInt();
                int count = 0;
                for (Comment comment : extras(call).comments) {
                    if (comment.family == Comment.QUIZ && Integer.valueOf(lessonId).equals(state.lessonOfQuiz.get(comment.targetId))) {
                        count++;
                    }
                }
                counts.addProperty(String.valueOf(lessonId), count);
            }
        }
        JsonObject result = new JsonObject();
        result.add("courseCommentCount", counts);
        return result;
    }

    // Lessons

    private static JsonObject lesson(State state, int itemType, int id) {
        JsonObject lesson = itemType == ITEM_COURSE_LESSON ? state.learnExtras.courseLessons.get(id)
                : itemType == ITEM_LESSON ? state.learnExtras.userLessons.get(id) : null;
        if (lesson == null) {
            throw StubServer.Fault.of(FAULT_NOT_FOUND);
        }
        return lesson;
    }

    private static int itemType(State state, JsonObject lesson) {
        return state.learnExtras.courseLessons.containsValue(lesson) ? ITEM_COURSE_LESSON : ITEM_LESSON;
    }

    private static int lessonComments(State state, int itemType, JsonObject lesson) {
        if (itemType == ITEM_LESSON) {
            return commentCount(state, Comment.LESSON, lesson.get("id").getAsInt(), 0);
        }
        int count = 0;
        for (JsonElement part : lesson.getAsJsonArray("parts")) {
            count += commentCount(state, Comment.QUIZ, part.getAsJsonObject().get("id").getAsInt(), 0);
        }
        return count;
    }

    /**
     * A Collection.Item for a lesson.
     */
    private static JsonObject itemJson(State state, int itemType, JsonObject lesson, State.Account viewer) {
        JsonObject item = new JsonObject();
        item.addProperty("id", lesson.get("id").getAsInt());
        item.addProperty("itemType", itemType);
        item.addProperty("type", 0);
        item.addProperty("name", lesson.get("name").getAsString());
        for (String key : new String[]{"color", "language", "iconUrl", "date", "viewCount"}) {
            if (lesson.has(key)) {
                item.add(key, lesson.get(key));
            }
        }
        if (lesson.has("userId")) {
            State.Account author = state.accounts.get(lesson.get("userId").getAsInt());
            if (author != null) {
                item.addProperty("userName", author.name);
            }
        }
        item.addProperty("comments", lessonComments(state, itemType, lesson));
        item.addProperty("isBookmarked", viewer != null && isBookmarked(state, viewer, itemType, lesson.get("id").getAsInt()));
        return item;
    }

    /**
     * The UserLesson shape; full adds content, parts, next and relevant lessons.
     */
    private static JsonObject lessonJson(StubServer.Call call, int itemType, JsonObject lesson, boolean full) {
        State state = call.state;
        State.Account viewer = call.user();
        int id = lesson.get("id").getAsInt();
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("itemType", itemType);
        json.addProperty("type", 0);
        json.addProperty("status", 1);
        json.addProperty("name", lesson.get("name").getAsString());
        for (String key : new String[]{"language", "color", "iconUrl", "date", "isPro"}) {
            if (lesson.has(key)) {
                json.add(key, lesson.get(key));
            }
        }
        json.addProperty("viewCount", lesson.has("viewCount") ? lesson.get("viewCount").getAsInt() : 0);
        if (lesson.has("userId")) {
            State.Account author = state.accounts.get(lesson.get("userId").getAsInt());
            json.addProperty("userId", author.id);
            json.addProperty("userName", author.name);
            if (author.avatarUrl != null) {
                json.addProperty("avatarUrl", author.avatarUrl);
            }
            json.addProperty("level", state.levelFor(author.xp));
            json.addProperty("xp", author.xp);
            json.addProperty("accessLevel", author.accessLevel);
        }
        json.addProperty("comments", lessonComments(state, itemType, lesson));
        json.addProperty("isBookmarked", viewer != null && isBookmarked(state, viewer, itemType, id));
        json.addProperty("url", "https://www.courses.example/learn/" + (itemType == ITEM_COURSE_LESSON ? "course-lesson/" : "lesson/") + id);
        if (!full) {
            return json;
        }
        if (itemType == ITEM_COURSE_LESSON) {
            json.add("parts", lesson.getAsJsonArray("parts").deepCopy());
        } else {
            json.addProperty("content", lesson.get("content").getAsString());
        }
        // The next lesson is the one after it in the first collection that holds it.
        for (JsonObject collection : extras(call).collections.values()) {
            JsonArray items = collection.getAsJsonArray("items");
            for (int i = 0; i < items.size(); i++) {
                JsonObject item = items.get(i).getAsJsonObject();
                if (item.get("id").getAsInt() == id && item.get("itemType").getAsInt() == itemType && !json.has("nextLesson")) {
                    if (i + 1 < items.size()) {
                        JsonObject next = items.get(i + 1).getAsJsonObject();
                        json.add("nextLesson", itemJson(state, next.get("itemType").getAsInt(),
                                lesson(state, next.get("itemType").getAsInt(), next.get("id").getAsInt()), viewer));
                    }
                }
            }
        }
        JsonArray relevant = new JsonArray();
        for (JsonObject other : extras(call).userLessons.values()) {
            if (other != lesson && relevant.size() < 3 && sameLanguage(other, lesson)) {
                relevant.add(itemJson(state, ITEM_LESSON, other, viewer));
            }
        }
        json.add("relevantLessons", relevant);
        json.add("implementations", new JsonArray());
        return json;
    }

    private static boolean sameLanguage(JsonObject a, JsonObject b) {
        return a.has("language") && b.has("language") && a.get("language").getAsString().equals(b.get("language").getAsString());
    }

    /**
     * A lesson; a full read counts as a view. Pro lessons need a pro account (fault 256).
     */
    private static Object lessonResult(StubServer.Call call, int itemType, boolean full) {
        JsonObject lesson = lesson(call.state, itemType, call.integer("id", 0));
        State.Account viewer = call.user();
        if (full && lesson.has("isPro") && lesson.get("isPro").getAsBoolean() && (viewer == null || !viewer.isPro)) {
            throw StubServer.Fault.of(FAULT_BLOCKED);
        }
        if (full) {
            lesson.addProperty("viewCount", (lesson.has("viewCount") ? lesson.get("viewCount").getAsInt() : 0) + 1);
        }
        JsonObject result = new JsonObject();
        result.add("lesson", lessonJson(call, itemType, lesson, full));
        return result;
    }

    private static List<JsonObject> page(StubServer.Call call, List<JsonObject> items) {
        int index = Math.max(0, call.integer("index", 0));
        int count = Math.max(0, call.integer("count", 20));
        return items.subList(Math.min(index, items.size()), Math.min(items.size(), index + count));
    }

    private static JsonObject lessons(List<JsonObject> items) {
        JsonArray lessons = new JsonArray();
        items.forEach(lessons::add);
        JsonObject result = new JsonObject();
        result.add("lessons", lessons);
        return result;
    }

    private static boolean matches(JsonObject lesson, String query) {
        if (query == null || query.trim().isEmpty()) {
            return true;
        }
        String needle = query.trim().toLowerCase(Locale.ROOT);
        return lesson.get("name").getAsString().toLowerCase(Locale.ROOT).contains(needle)
                || (lesson.has("tags") && lesson.get("tags").getAsString().toLowerCase(Locale.ROOT).contains(needle));
    }

    private static Object lessonsByAuthor(StubServer.Call call) {
        State.Account author = AccountActions.target(call, "userId");
        int exclude = call.integer("excludeLessonId", 0);
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject lesson : extras(call).userLessons.values()) {
            if (lesson.get("userId").getAsInt() == author.id && lesson.get("id").getAsInt() != exclude) {
                items.add(itemJson(call.state, ITEM_LESSON, lesson, call.user()));
            }
        }
        return lessons(page(call, items));
    }

    private static Object searchLessons(StubServer.Call call) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject lesson : extras(call).userLessons.values()) {
            if (matches(lesson, call.str("query"))) {
                items.add(itemJson(call.state, ITEM_LESSON, lesson, call.user()));
            }
        }
        for (JsonObject lesson : extras(call).courseLessons.values()) {
            if (matches(lesson, call.str("query"))) {
                items.add(itemJson(call.state, ITEM_COURSE_LESSON, lesson, call.user()));
            }
        }
        return lessons(page(call, items));
    }

    private static Object additionalLessons(StubServer.Call call) {
        int courseId = call.integer("courseId", 0);
        if (!call.state.courses.containsKey(courseId)) {
            throw StubServer.Fault.of(FAULT_NOT_FOUND);
        }
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject lesson : extras(call).courseLessons.values()) {
            if (lesson.get("courseId").getAsInt() == courseId && matches(lesson, call.str("query"))) {
                items.add(itemJson(call.state, ITEM_COURSE_LESSON, lesson, call.user()));
            }
        }
        return lessons(page(call, items));
    }

    // Collections

    private static JsonObject collection(StubServer.Call call, String key) {
        JsonObject collection = extras(call).collections.get(call.integer(key, 0));
        if (collection == null) {
            throw StubServer.Fault.of(FAULT_NOT_FOUND);
        }
        return collection;
    }

    private static List<JsonObject> collectionItems(StubServer.Call call, JsonObject collection) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement element : collection.getAsJsonArray("items")) {
            JsonObject ref = element.getAsJsonObject();
            int itemType = ref.get("itemType").getAsInt();
            items.add(itemJson(call.state, itemType, lesson(call.state, itemType, ref.get("id").getAsInt()), call.user()));
        }
        return items;
    }

    /**
     * A Collection; with preview > 0 it carries its first items.
     */
    private static JsonObject collectionJson(StubServer.Call call, JsonObject collection, int preview) {
        JsonObject json = new JsonObject();
        for (String key : new String[]{"id", "type", "name", "description", "imageUrl", "backgroundColor"}) {
            if (collection.has(key)) {
                json.add(key, collection.get(key));
            }
        }
        JsonArray items = new JsonArray();
        List<JsonObject> all = collectionItems(call, collection);
        all.subList(0, Math.min(preview, all.size())).forEach(items::add);
        json.add("items", items);
        return json;
    }

    /**
     * The learn hub's rows: the caller's courses (id -1, type 2), the lesson collections (the first
     * ending with the lesson factory's card, item type 4), and the code coach (id -20, type 3) with
     * the judge's problems.
     */
    private static Object getCollections(StubServer.Call call) {
        List<JsonObject> all = new ArrayList<>();
        JsonArray courses = new JsonArray();
        for (int id : call.courses()) {
            courses.add(hubItem(id, 1, call.state.courses.get(id).get("name").getAsString()));
        }
        all.add(hubCollection(-1, 2, "My Courses", courses));
        for (JsonObject collection : extras(call).collections.values()) {
            JsonObject row = collectionJson(call, collection, 10);
            if (all.size() == 1) {
                row.getAsJsonArray("items").add(hubItem(0, 4, "Lesson Factory"));
            }
            all.add(row);
        }
        JsonArray problems = new JsonArray();
        for (JsonObject problem : call.state.judge.problems.values()) {
            if (problems.size() < 10) {
                problems.add(hubItem(problem.get("id").getAsInt(), 6, problem.get("title").getAsString()));
            }
        }
        all.add(hubCollection(-20, 3, "Code Coach", problems));
        JsonArray collections = new JsonArray();
        page(call, all).forEach(collections::add);
        JsonObject result = new JsonObject();
        result.add("collections", collections);
        return result;
    }

    private static JsonObject hubCollection(int id, int type, String name, JsonArray items) {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("type", type);
        json.addProperty("name", name);
        json.add("items", items);
        return json;
    }

    private static JsonObject hubItem(int id, int itemType, String name) {
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("itemType", itemType);
        item.addProperty("name", name);
        return item;
    }

    // Bookmarks

    private static boolean isBookmarked(State state, State.Account user, int itemType, int id) {
        Set<String> keys = state.learnExtras.bookmarks.get(user.id);
        return keys != null && keys.contains(itemType + ":" + id);
    }

    private static Object bookmarkLesson(StubServer.Call call) {
        State.Account user = call.requireUser();
        int itemType = call.integer("type", ITEM_LESSON);
        int id = call.integer("id", 0);
        lesson(call.state, itemType, id);
        LinkedHashSet<String> keys = extras(call).bookmarks.computeIfAbsent(user.id, k -> new LinkedHashSet<>());
        String key = itemType + ":" + id;
        if (call.bool("bookmark", true)) {
            // Latest first.
            LinkedHashSet<String> reordered = new LinkedHashSet<>();
            reordered.add(key);
            reordered.addAll(keys);
            keys.clear();
            keys.addAll(reordered);
        } else {
            keys.remove(key);
        }
        return null;
    }

    private static Object bookmarkedItems(StubServer.Call call) {
        State.Account user = call.requireUser();
        List<JsonObject> items = new ArrayList<>();
        for (String key : extras(call).bookmarks.getOrDefault(user.id, new LinkedHashSet<>())) {
            int itemType = Integer.parseInt(key.substring(0, key.indexOf(':')));
            JsonObject lesson = lesson(call.state, itemType, Integer.parseInt(key.substring(key.indexOf(':') + 1)));
            if (matches(lesson, call.str("query"))) {
                items.add(itemJson(call.state, itemType, lesson, user));
            }
        }
        return lessons(page(call, items));
    }

    // Daily quiz

    /**
     * The day's quiz: the catalog's multiple choice quizzes (type 1) taken in turn, one a day,
     * from the courses the caller learns (all courses when none).
     */
    private static Object dailyQuiz(StubServer.Call call) {
        State state = call.state;
        Set<Integer> learning = call.courses();
        List<JsonObject> quizzes = new ArrayList<>();
        List<Integer> courseOf = new ArrayList<>();
        for (JsonObject course : state.courses.values()) {
            int courseId = course.get("id").getAsInt();
            if (!learning.isEmpty() && !learning.contains(courseId)) {
                continue;
            }
            for (JsonElement m : course.getAsJsonArray("modules")) {
                for (JsonElement l : m.getAsJsonObject().getAsJsonArray("lessons")) {
                    for (JsonElement q : l.getAsJsonObject().getAsJsonArray("quizzes")) {
                        if (q.getAsJsonObject().get("type").getAsInt() == 1) {
                            quizzes.add(q.getAsJsonObject());
                            courseOf.add(courseId);
                        }
                    }
                }
            }
        }
        if (quizzes.isEmpty()) {
            throw StubServer.Fault.of(FAULT_NOT_FOUND);
        }
        int day = (int) (System.currentTimeMillis() / (24L * 3600 * 1000));
        int pick = day % quizzes.size();
        JsonObject course = state.courses.get(courseOf.get(pick));
        JsonObject challenge = quizzes.get(pick).deepCopy();
        challenge.addProperty("courseId", course.get("id").getAsInt());
        challenge.addProperty("name", course.get("name").getAsString());
        challenge.addProperty("language", course.get("language").getAsString());
        challenge.addProperty("level", 1);
        challenge.addProperty("status", 1);
        challenge.addProperty("date", StubServer.DateAdapter.format(new Date()));
        JsonObject result = new JsonObject();
        result.add("challenge", challenge);
        return result;
    }

    // Certificate

    /**
     * True when every quiz of every lesson of the course is completed by the caller.
     */
    static boolean isCourseFinished(StubServer.Call call, int courseId) {
        State state = call.state;
        State.Progress progress = state.progress.get(call.owner() + ":" + courseId);
        if (progress == null) {
            return false;
        }
        for (JsonElement m : state.courses.get(courseId).getAsJsonArray("modules")) {
            for (JsonElement l : m.getAsJsonObject().getAsJsonArray("lessons")) {
                JsonObject lesson = l.getAsJsonObject();
                Map<Integer, State.QuizState> quizzes = progress.lessons.get(lesson.get("id").getAsInt());
                for (JsonElement q : lesson.getAsJsonArray("quizzes")) {
                    State.QuizState quiz = quizzes != null ? quizzes.get(q.getAsJsonObject().get("id").getAsInt()) : null;
                    if (quiz == null || !quiz.isCompleted) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * The certificate of a finished course as a PNG image, its text chunks naming the learner,
     * the course and the day it was issued.
     */
    private static Object certificate(StubServer.Call call) {
        State.Account user = call.requireUser();
        int courseId = call.integer("courseId", 0);
        JsonObject course = call.state.courses.get(courseId);
        if (course == null || !isCourseFinished(call, courseId)) {
            throw StubServer.Fault.of(FAULT_NOT_FOUND);
        }
        BufferedImage image = new BufferedImage(800, 560, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 800, 560);
        g.setColor(new Color(0x2D7FF9));
        g.fillRect(0, 0, 800, 24);
        g.fillRect(0, 536, 800, 24);
        g.drawRect(40, 60, 719, 439);
        g.setColor(new Color(0xF5B400));
        g.fillOval(360, 380, 80, 80);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Map<String, String> text = new LinkedHashMap<>();
        text.put("Title", "Certificate of Completion");
        text.put("Author", user.name);
        text.put("Description", course.get("name").getAsString());
        text.put("Creation Time", State.day(new Date()));
        return new StubServer.Binary("image/png", withText(png.toByteArray(), text));
    }

    /**
     * Inserts tEXt chunks right after the PNG's IHDR chunk.
     */
    private static byte[] withText(byte[] png, Map<String, String> text) {
        int ihdrEnd = 8 + 4 + 4 + 13 + 4;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(png, 0, ihdrEnd);
        for (Map.Entry<String, String> entry : text.entrySet()) {
            byte[] data = (entry.getKey() + "\0" + entry.getValue()).getBytes(StandardCharsets.ISO_8859_1);
            byte[] type = "tEXt".getBytes(StandardCharsets.US_ASCII);
            writeInt(out, data.length);
            out.write(type, 0, 4);
            out.write(data, 0, data.length);
            CRC32 crc = new CRC32();
            crc.update(type);
            crc.update(data);
            writeInt(out, (int) crc.getValue());
        }
        out.write(png, ihdrEnd, png.length - ihdrEnd);
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
