// Server stand-in: the lesson factory (drafts, submitted lessons, similar and relevant content) of the stand-in backend. Not part of the app.
package com.ralritec.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.ralritec.stubserver.StubServer.FAULT_BAD_NAME;
import static com.ralritec.stubserver.StubServer.FAULT_BLOCKED;
import static com.ralritec.stubserver.StubServer.FAULT_NOT_FOUND;

/**
 * Lessons users write in the lesson factory. A lesson is saved as a draft (status 0) or submitted
 * for review (status 1); reviewers decline (2) or approve (3) it. A draft is changed in place; a
 * lesson past review is changed as a new lesson whose ancestor is the old one. Relevant content is
 * a list of ids of lessons (factory and published user lessons), course lessons or courses,
 * found by the factory's search.
 */
final class FactoryActions {
    static final int DRAFT = 0;
    static final int PENDING = 1;
    static final int DECLINED = 2;
    static final int APPROVED = 3;
    private static final int ITEM_COURSE = 1;

    private FactoryActions() {
    }

    /**
     * This area's part of the state: the factory's lessons by id.
     */
    static final class Data {
        final Map<Integer, JsonObject> lessons = new LinkedHashMap<>();
        int nextId = 8001;
    }

    static void register(StubServer server) {
        server.action("Factory/SaveLesson", FactoryActions::saveLesson);
        server.action("Factory/GetLessons", FactoryActions::getLessons);
        server.action("Factory/GetLesson", FactoryActions::getLesson);
        server.action("Factory/DeleteLesson", FactoryActions::deleteLesson);
        server.action("Factory/SearchLessons", FactoryActions::searchLessons);
    }

    private static Data data(StubServer.Call call) {
        return call.state.factory;
    }

    private static JsonObject own(StubServer.Call call, State.Account user, int id) {
        JsonObject lesson = data(call).lessons.get(id);
        if (lesson == null || lesson.get("userId").getAsInt() != user.id) {
            throw StubServer.Fault.of(FAULT_NOT_FOUND);
        }
        return lesson;
    }

    /**
     * Saves a draft or submits a lesson. A lesson with an id must be the user's own draft.
     */
    private static Object saveLesson(StubServer.Call call) {
        State.Account user = call.requireUser();
        JsonObject sent = call.has("lesson") ? call.params.getAsJsonObject("lesson") : new JsonObject();
        String name = sent.has("name") && !sent.get("name").isJsonNull() ? sent.get("name").getAsString().trim() : "";
        if (name.isEmpty()) {
            throw StubServer.Fault.of(FAULT_BAD_NAME);
        }
        int id = sent.has("id") ? sent.get("id").getAsInt() : 0;
        JsonObject lesson;
        if (id > 0) {
            lesson = own(call, user, id);
            if (lesson.get("status").getAsInt() != DRAFT) {
                throw StubServer.Fault.of(FAULT_BLOCKED);
            }
        } else {
            lesson = new JsonObject();
            lesson.addProperty("id", data(call).nextId++);
            lesson.addProperty("userId", user.id);
            int ancestor = sent.has("ancestorId") ? sent.get("ancestorId").getAsInt() : 0;
            JsonObject old = data(call).lessons.get(ancestor);
            lesson.addProperty("ancestorId", old != null && old.get("userId").getAsInt() == user.id ? ancestor : 0);
            data(call).lessons.put(lesson.get("id").getAsInt(), lesson);
        }
        lesson.addProperty("name", name);
        lesson.addProperty("content", sent.has("content") && !sent.get("content").isJsonNull() ? sent.get("content").getAsString() : "");
        lesson.addProperty("type", sent.has("type") ? sent.get("type").getAsInt() : 0);
        if (sent.has("language") && !sent.get("language").isJsonNull()) {
            lesson.addProperty("language", sent.get("language").getAsString());
        } else {
            lesson.remove("language");
        }
        lesson.addProperty("status", sent.has("status") && sent.get("status").getAsInt() == PENDING ? PENDING : DRAFT);
        lesson.addProperty("date", StubServer.DateAdapter.format(new Date()));
        JsonArray relevant = new JsonArray();
        if (call.has("relevantLessons")) {
            for (JsonElement element : call.params.getAsJsonArray("relevantLessons")) {
                if (item(call, element.getAsInt()) != null) {
                    relevant.add(element.getAsInt());
                }
            }
        }
        lesson.add("relevant", relevant);
        JsonObject result = new JsonObject();
        result.add("lesson", lessonJson(call, lesson));
        return result;
    }

    /**
     * The user's lessons with their content, newest first, optionally of one status and one
     * language ("other": none). A count of -1 asks for all.
     */
    private static Object getLessons(StubServer.Call call) {
        State.Account user = call.requireUser();
        String language = call.str("language");
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject lesson : data(call).lessons.values()) {
            if (lesson.get("userId").getAsInt() != user.id
                    || (call.has("status") && lesson.get("status").getAsInt() != call.integer("status", 0))) {
                continue;
            }
            String own = lesson.has("language") ? lesson.get("language").getAsString() : null;
            if (language == null || ("other".equals(language) ? own == null : language.equals(own))) {
                items.add(0, lessonJson(call, lesson));
            }
        }
        return lessons(page(call, items));
    }

    /**
     * One of the user's lessons, or an approved one, with its content and relevant content.
     */
    private static Object getLesson(StubServer.Call call) {
        State.Account user = call.requireUser();
        JsonObject lesson = data(call).lessons.get(call.integer("id", 0));
        if (lesson == null || (lesson.get("userId").getAsInt() != user.id && lesson.get("status").getAsInt() != APPROVED)) {
            throw StubServer.Fault.of(FAULT_NOT_FOUND);
        }
        JsonObject result = new JsonObject();
        result.add("lesson", lessonJson(call, lesson));
        return result;
    }

    /**
     * Deletes one of the user's drafts or declined lessons.
     */
    private static Object deleteLesson(StubServer.Call call) {
        State.Account user = call.requireUser();
        JsonObject lesson = own(call, user, call.integer("id", 0));
        int status = lesson.get("status").getAsInt();
        if (status != DRAFT && status != DECLINED) {
            throw StubServer.Fault.of(FAULT_BLOCKED);
        }
        data(call).lessons.remove(lesson.get("id").getAsInt());
        return null;
    }

    /**
     * Courses, course lessons and user lessons (published ones, approved factory lessons and the
     * user's own) whose name or tags hold the query.
     */
    private static Object searchLessons(StubServer.Call call) {
        State.Account user = call.requireUser();
        String query = call.str("query") == null ? "" : call.str("query").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject course : call.state.courses.values()) {
            if (matches(course, query)) {
                items.add(itemJson(call, ITEM_COURSE, course));
            }
        }
        for (JsonObject lesson : call.state.learnExtras.courseLessons.values()) {
            if (matches(lesson, query)) {
                items.add(itemJson(call, LearnExtrasActions.ITEM_COURSE_LESSON, lesson));
            }
        }
        for (JsonObject lesson : call.state.learnExtras.userLessons.values()) {
            if (matches(lesson, query)) {
                items.add(itemJson(call, LearnExtrasActions.ITEM_LESSON, lesson));
            }
        }
        for (JsonObject lesson : data(call).lessons.values()) {
            if ((lesson.get("userId").getAsInt() == user.id || lesson.get("status").getAsInt() == APPROVED) && matches(lesson, query)) {
                items.add(itemJson(call, LearnExtrasActions.ITEM_LESSON, lesson));
            }
        }
        return lessons(page(call, items));
    }

    private static boolean matches(JsonObject lesson, String query) {
        return lesson.get("name").getAsString().toLowerCase(Locale.ROOT).contains(query)
                || (lesson.has("tags") && lesson.get("tags").getAsString().toLowerCase(Locale.ROOT).contains(query));
    }

    /**
     * The Collection.Item for a relevant id: a factory or published user lesson, a course lesson
     * or a course, in that order; null when there is none.
     */
    private static JsonObject item(StubServer.Call call, int id) {
        if (data(call).lessons.containsKey(id)) {
            return itemJson(call, LearnExtrasActions.ITEM_LESSON, data(call).lessons.get(id));
        }
        if (call.state.learnExtras.userLessons.containsKey(id)) {
            return itemJson(call, LearnExtrasActions.ITEM_LESSON, call.state.learnExtras.userLessons.get(id));
        }
        if (call.state.learnExtras.courseLessons.containsKey(id)) {
            return itemJson(call, LearnExtrasActions.ITEM_COURSE_LESSON, call.state.learnExtras.courseLessons.get(id));
        }
        if (call.state.courses.containsKey(id)) {
            return itemJson(call, ITEM_COURSE, call.state.courses.get(id));
        }
        return null;
    }

    private static JsonObject itemJson(StubServer.Call call, int itemType, JsonObject lesson) {
        JsonObject item = new JsonObject();
        item.addProperty("id", lesson.get("id").getAsInt());
        item.addProperty("itemType", itemType);
        item.addProperty("name", lesson.get("name").getAsString());
        for (String key : new String[]{"language", "color", "iconUrl", "date", "viewCount"}) {
            if (lesson.has(key)) {
                item.add(key, lesson.get(key));
            }
        }
        State.Account author = lesson.has("userId") ? call.state.accounts.get(lesson.get("userId").getAsInt()) : null;
        if (author != null) {
            item.addProperty("userName", author.name);
        }
        return item;
    }

    /**
     * The UserLesson shape, with the content and the relevant content.
     */
    private static JsonObject lessonJson(StubServer.Call call, JsonObject lesson) {
        JsonObject json = itemJson(call, LearnExtrasActions.ITEM_LESSON, lesson);
        for (String key : new String[]{"ancestorId", "userId", "status", "type"}) {
            json.add(key, lesson.get(key));
        }
        json.add("content", lesson.get("content"));
        JsonArray relevant = new JsonArray();
        for (JsonElement id : lesson.getAsJsonArray("relevant")) {
            JsonObject item = item(call, id.getAsInt());
            if (item != null) {
                relevant.add(item);
            }
        }
        json.add("relevantLessons", relevant);
        return json;
    }

    private static List<JsonObject> page(StubServer.Call call, List<JsonObject> items) {
        int index = Math.max(0, call.integer("index", 0));
        int count = call.integer("count", 20);
        int end = count < 0 ? items.size() : Math.min(items.size(), index + count);
        return items.subList(Math.min(index, end), end);
    }

    private static JsonObject lessons(List<JsonObject> items) {
        JsonArray lessons = new JsonArray();
        items.forEach(lessons::add);
        JsonObject result = new JsonObject();
        result.add("lessons", lessons);
        return result;
    }
}
