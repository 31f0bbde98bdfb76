// Server stand-in: course, progress, goal and streak actions of the stand-in backend. Not part of
// the app.
package com.ralritec.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.ralritec.stubserver.StubServer.FAULT_NOT_FOUND;

/**
 * GetCourses, GetCourse, GetCourseProgress, PushCourseProgress, ResetProgress, Profile/ToggleCourse,
 * GetLearnGoal, SetLearnGoal, GetAppUnlockConfigurations, GetStreakStatus, Profile/GetDashboard,
 * Profile/AddTrackedTimes, Profile/GetGoalHistory and Profile/GetProfileItemCounts, and the
 * lessons' video clips under /lesson-videos/.
 */
final class LearnActions {
    private LearnActions() {
    }

    static void register(StubServer server) {
        server.action("GetCourses", LearnActions::getCourses);
        server.action("GetCourse", call -> getCourse(call, server.getServiceHost()));
        server.action("GetCourseProgress", LearnActions::getCourseProgress);
        server.action("PushCourseProgress", LearnActions::pushCourseProgress);
        server.action("ResetProgress", call -> {
            int courseId = course(call).get("id").getAsInt();
            call.state.progress.remove(call.owner() + ":" + courseId);
            return null;
        });
        server.action("Profile/ToggleCourse", call -> {
            int courseId = course(call).get("id").getAsInt();
            if (call.bool("enable", true)) {
                call.courses().add(courseId);
            } else {
                call.courses().remove(courseId);
            }
            return null;
        });
        server.action("GetLearnGoal", call -> {
            State.Account user = call.user();
            Integer goal = user != null ? user.learnGoal : call.session.learnGoal;
            JsonObject result = new JsonObject();
            result.addProperty("goal", goal != null ? goal : call.state.app.get("defaultLearnGoal").getAsInt());
            return result;
        });
        server.action("SetLearnGoal", call -> {
            int goal = call.integer("goalInSeconds", -1);
            if (goal <= 0) {
                throw StubServer.Fault.of(FAULT_NOT_FOUND);
            }
            State.Account user = call.user();
            if (user != null) {
                user.learnGoal = goal;
                user.dayGoals.put(State.day(new Date()), goal / 60);
            } else {
                call.session.learnGoal = goal;
            }
            return null;
        });
        server.action("GetAppUnlockConfigurations", call -> {
            JsonObject result = new JsonObject();
            result.add("levels", call.state.copyOf("appUnlockLevels"));
            return result;
        });
        server.action("GetStreakStatus", LearnActions::getStreakStatus);
        server.action("Profile/GetDashboard", LearnActions::getDashboard);
        server.action("Profile/AddTrackedTimes", LearnActions::addTrackedTimes);
        server.action("Profile/GetGoalHistory", LearnActions::getGoalHistory);
        server.action("Profile/GetProfileItemCounts", call -> {
            State state = call.state;
            State.Account account = AccountActions.target(call, "profileId");
            JsonObject profile = state.profileJson(account, call.user());
            int questions = 0;
            int answers = 0;
            for (DiscussionActions.Post post : state.forum.posts.values()) {
                if (post.userId == account.id) {
                    if (post.parentId == 0) {
                        questions++;
                    } else {
                        answers++;
                    }
                }
            }
            // Comments on user posts, on lessons and on codes.
            int comments = 0;
            List<FeedActions.Comment> written = new ArrayList<>(state.feed.comments);
            written.addAll(state.learnExtras.comments);
            for (FeedActions.Comment comment : written) {
                if (comment.userId == account.id) {
                    comments++;
                }
            }
            for (JsonObject comment : state.codeComments.values()) {
                if (comment.get("userId").getAsInt() == account.id) {
                    comments++;
                }
            }
            int lessons = 0;
            for (JsonObject lesson : state.learnExtras.userLessons.values()) {
                if (lesson.get("userId").getAsInt() == account.id) {
                    lessons++;
                }
            }
            JsonObject counts = new JsonObject();
            counts.addProperty("courses", account.courses.size());
            counts.add("codes", profile.get("codes"));
            counts.add("posts", profile.get("posts"));
            counts.addProperty("solutions", state.judge.solvedProblems(account.id).size());
            counts.addProperty("questions", questions);
            counts.addProperty("answers", answers);
            counts.addProperty("comments", comments);
            counts.addProperty("lessons", lessons);
            JsonObject result = new JsonObject();
            result.add("counts", counts);
            return result;
        });
        server.route("GET", ".*/lesson-videos/([\\w-]+)\\.mp4", call -> {
            try {
                return new StubServer.Binary("video/mp4", Files.readAllBytes(call.state.dataDir.resolve("lesson-videos/" + call.path.get(0) + ".mp4")));
            } catch (IOException e) {
                throw new StubServer.RestError(404, "No such video");
            }
        });
    }

    /**
     * The account's courses as the profile's skills: each with the xp it earned there, the share
     * of its lessons completed, and when it was first and last practised.
     */
    static JsonArray skills(State state, State.Account account) {
        JsonArray skills = new JsonArray();
        for (int courseId : account.courses) {
            JsonObject course = state.courses.get(courseId);
            if (course == null) {
                continue;
            }
            State.Progress progress = state.progress.get("u" + account.id + ":" + courseId);
            int lessonCount = 0;
            int completed = 0;
            Date first = null;
            Date last = null;
            for (JsonElement m : course.getAsJsonArray("modules")) {
                for (JsonElement l : m.getAsJsonObject().getAsJsonArray("lessons")) {
                    lessonCount++;
                    int lessonId = l.getAsJsonObject().get("id").getAsInt();
                    Map<Integer, State.QuizState> quizzes = progress != null ? progress.lessons.get(lessonId) : null;
                    if (quizzes == null) {
                        continue;
                    }
                    if (lessonProgress(state, lessonId, quizzes).get("isCompleted").getAsBoolean()) {
                        completed++;
                    }
                    for (State.QuizState quiz : quizzes.values()) {
                        if (quiz.progressDate != null) {
                            first = first == null || quiz.progressDate.before(first) ? quiz.progressDate : first;
                            last = last == null || quiz.progressDate.after(last) ? quiz.progressDate : last;
                        }
                    }
                }
            }
            JsonObject skill = new JsonObject();
            skill.addProperty("id", courseId);
            skill.addProperty("name", course.get("name").getAsString());
            skill.addProperty("xp", progress != null ? Math.max(0, progress.xpEarned - progress.xpSpent) : 0);
            skill.addProperty("progress", lessonCount == 0 ? 0f : (float) completed / lessonCount);
            if (first != null) {
                skill.addProperty("startDate", StubServer.DateAdapter.format(first));
                skill.addProperty("lastProgressDate", StubServer.DateAdapter.format(last));
            }
            skills.add(skill);
        }
        return skills;
    }

    private static JsonObject course(StubServer.Call call) {
        int id = call.has("courseId") ? call.integer("courseId", 0) : call.integer("id", 0);
        JsonObject course = call.state.courses.get(id);
        if (course == null) {
            throw StubServer.Fault.of(FAULT_NOT_FOUND);
        }
        return course;
    }

    /**
     * The catalog, with each course's learner count taken from who learns it now, and its player
     * count from who took part in its challenge contests.
     */
    private static Object getCourses(StubServer.Call call) {
        State state = call.state;
        JsonArray courses = new JsonArray();
        for (JsonObject course : state.courses.values()) {
            int id = course.get("id").getAsInt();
            int learners = 0;
            for (State.Account account : state.accounts.values()) {
                if (account.courses.contains(id)) {
                    learners++;
                }
            }
            for (State.Session session : state.sessions.values()) {
                if (session.userId == 0 && session.courses.contains(id)) {
                    learners++;
                }
            }
            Set<Integer> players = new HashSet<>();
            for (PlayActions.Contest contest : state.play.contests.values()) {
                if (contest.courseId == id) {
                    players.add(contest.challengerId);
                    players.add(contest.opponentId);
                }
            }
            JsonObject info = new JsonObject();
            for (String key : new String[]{"id", "name", "alias", "language", "languageName", "isPlayEnabled",
                    "isPlaygroundEnabled", "isQuizFactoryEnabled", "isLessonFactoryEnabled", "version", "size", "isPro"}) {
                if (course.has(key)) {
                    info.add(key, course.get(key));
                }
            }
            info.addProperty("isEnabled", true);
            info.addProperty("learners", learners);
            info.addProperty("players", players.size());
            courses.add(info);
        }
        JsonObject result = new JsonObject();
        result.add("courses", courses);
        result.add("levels", state.levels.deepCopy());
        return result;
    }

    /**
     * The course, unless the caller already holds its current version (then no course).
     */
    private static Object getCourse(StubServer.Call call, String host) {
        JsonObject course = course(call);
        String versionCode = call.str("versionCode");
        int version = call.integer("version", 0);
        boolean current = (versionCode != null && versionCode.equals(course.get("versionCode").getAsString()))
                || (version != 0 && version == course.get("version").getAsInt());
        JsonObject result = new JsonObject();
        if (!current) {
            // The data's lesson videos are served under service_host.
            JsonObject copy = JsonParser.parseString(course.toString().replace("lesson-videos/", host + "lesson-videos/")).getAsJsonObject();
            copy.remove("languageName");
            result.add("course", copy);
        }
        return result;
    }

    private static Object getCourseProgress(StubServer.Call call) {
        State state = call.state;
        JsonObject course = course(call);
        State.Progress progress = state.progress.get(call.owner() + ":" + course.get("id").getAsInt());
        JsonObject result = new JsonObject();
        JsonArray lessons = new JsonArray();
        JsonObject ratings = new JsonObject();
        int xp = 0;
        if (progress != null) {
            xp = Math.max(0, progress.xpEarned - progress.xpSpent);
            for (Map.Entry<Integer, Map<Integer, State.QuizState>> entry : progress.lessons.entrySet()) {
                lessons.add(lessonProgress(state, entry.getKey(), entry.getValue()));
            }
            for (Map.Entry<Integer, Float> rating : progress.shortcutRatings.entrySet()) {
                ratings.addProperty(String.valueOf(rating.getKey()), rating.getValue());
            }
        }
        result.addProperty("xp", xp);
        result.add("lessons", lessons);
        result.add("shortcutRatings", ratings);
        return result;
    }

    /**
     * A LessonProgress: complete once every quiz of the lesson is, scored by the quizzes' mean.
     */
    private static JsonObject lessonProgress(State state, int lessonId, Map<Integer, State.QuizState> quizzes) {
        JsonObject lesson = state.lessons.get(lessonId);
        int activeQuizId = 0;
        int lastQuizId = 0;
        int attempt = 0;
        float scoreSum = 0;
        int quizCount = 0;
        boolean completed = true;
        for (JsonElement q : lesson.getAsJsonArray("quizzes")) {
            int quizId = q.getAsJsonObject().get("id").getAsInt();
            quizCount++;
            lastQuizId = quizId;
            State.QuizState quiz = quizzes.get(quizId);
            if (quiz != null) {
                attempt = Math.max(attempt, quiz.attempt);
            }
            if (quiz != null && quiz.isCompleted) {
                scoreSum += quiz.score;
            } else {
                completed = false;
                if (activeQuizId == 0) {
                    activeQuizId = quizId;
                }
            }
        }
        float score = completed ? (quizCount == 0 ? 1f : scoreSum / quizCount) : 0f;
        JsonObject result = new JsonObject();
        result.addProperty("lessonId", lessonId);
        result.addProperty("isStarted", true);
        result.addProperty("isCompleted", completed);
        result.addProperty("activeQuizId", completed ? lastQuizId : activeQuizId);
        result.addProperty("attempt", attempt);
        result.addProperty("score", score);
        result.addProperty("bestScore", score);
        JsonArray list = new JsonArray();
        for (State.QuizState quiz : quizzes.values()) {
            JsonObject item = new JsonObject();
            item.addProperty("quizId", quiz.quizId);
            item.addProperty("isCompleted", quiz.isCompleted);
            item.addProperty("score", quiz.score);
            item.addProperty("attempt", quiz.attempt);
            item.addProperty("time", quiz.time);
            list.add(item);
        }
        result.add("quizzes", list);
        return result;
    }

    /**
     * Records answered quizzes: a quiz is completed by a positive score, or by a skip (no
     * attempt); each first completion earns QUIZ_XP for the course and the account.
     */
    private static Object pushCourseProgress(StubServer.Call call) {
        State state = call.state;
        JsonObject course = course(call);
        int courseId = course.get("id").getAsInt();
        JsonArray quizzes = call.has("quizzes") ? call.params.getAsJsonArray("quizzes") : new JsonArray();
        for (JsonElement element : quizzes) {
            Integer lessonId = state.lessonOfQuiz.get(element.getAsJsonObject().get("quizId").getAsInt());
            if (lessonId == null || state.courseOfModule.get(state.moduleOfLesson.get(lessonId)) != courseId) {
                throw StubServer.Fault.of(FAULT_NOT_FOUND);
            }
        }
        JsonObject ratings = call.has("shortcutRatings") ? call.params.getAsJsonObject("shortcutRatings") : new JsonObject();
        for (String moduleId : ratings.keySet()) {
            Integer owner = state.courseOfModule.get(Integer.valueOf(moduleId));
            if (owner == null || owner != courseId) {
                throw StubServer.Fault.of(FAULT_NOT_FOUND);
            }
        }
        State.Progress progress = state.progress(call.owner(), courseId);
        State.Account user = call.user();
        call.courses().add(courseId);
        int earned = 0;
        for (JsonElement element : quizzes) {
            JsonObject change = element.getAsJsonObject();
            int quizId = change.get("quizId").getAsInt();
            int lessonId = state.lessonOfQuiz.get(quizId);
            State.QuizState quiz = progress.lessons.computeIfAbsent(lessonId, k -> new LinkedHashMap<>())
                    .computeIfAbsent(quizId, k -> new State.QuizState());
            quiz.quizId = quizId;
            float score = change.has("score") ? change.get("score").getAsFloat() : 0f;
            int attempt = change.has("attempt") ? change.get("attempt").getAsInt() : 0;
            quiz.attempt = Math.max(quiz.attempt, attempt);
            quiz.time = Math.max(quiz.time, change.has("time") ? change.get("time").getAsInt() : 0);
            quiz.score = Math.max(quiz.score, score);
            quiz.progressDate = change.has("progressDate")
                    ? StubServer.DateAdapter.parse(change.get("progressDate").getAsString()) : new Date();
            if (!quiz.isCompleted && (score > 0 || attempt == 0)) {
                quiz.isCompleted = true;
                earned += State.QUIZ_XP;
            }
        }
        for (String moduleId : ratings.keySet()) {
            progress.shortcutRatings.merge(Integer.valueOf(moduleId), ratings.get(moduleId).getAsFloat(), Math::max);
        }
        progress.xpEarned += earned;
        progress.xpSpent += Math.max(0, call.integer("xpSpent", 0));
        if (user != null) {
            if (earned > 0) {
                state.addXp(user, earned);
            }
            if (quizzes.size() > 0) {
                user.activeDays.add(State.day(new Date()));
            }
        }
        return null;
    }

    private static Object getStreakStatus(StubServer.Call call) {
        State state = call.state;
        State.Account user = call.requireUser();
        int streak = state.currentStreak(user);
        int xpToday = user.dailyXp.getOrDefault(State.day(new Date()), 0);
        boolean activeToday = user.activeDays.contains(State.day(new Date()));
        JsonObject status = new JsonObject();
        status.addProperty("streak", streak);
        status.addProperty("streakMax", state.maxStreak(user));
        status.addProperty("xp", xpToday);
        status.addProperty("title", streak == 0 ? "Start a streak" : streak == 1 ? "1 day streak" : streak + " day streak");
        status.addProperty("message", activeToday
                ? "You earned " + xpToday + " XP today. Come back tomorrow to keep it going."
                : "Finish a lesson today to " + (streak == 0 ? "start" : "keep") + " your streak.");
        JsonObject result = new JsonObject();
        result.add("streakStatus", status);
        return result;
    }

    private static Object getDashboard(StubServer.Call call) {
        State state = call.state;
        State.Account user = call.requireUser();
        int nearby = 0;
        for (State.Account other : state.accounts.values()) {
            if (other.id != user.id && (user.countryCode == null || user.countryCode.equals(other.countryCode))) {
                nearby++;
            }
        }
        JsonObject streak = new JsonObject();
        streak.addProperty("streak", state.currentStreak(user));
        streak.addProperty("streakMax", Math.max(1, state.maxStreak(user)));
        streak.addProperty("totalStreak", user.activeDays.size());
        JsonObject result = new JsonObject();
        result.addProperty("visits", user.profileVisits);
        result.addProperty("nearbyLearners", nearby);
        result.add("streak", streak);
        return result;
    }

    /**
     * Adds each day's seconds per section to the account's totals and keeps the day's goal.
     */
    private static Object addTrackedTimes(StubServer.Call call) {
        State.Account user = call.requireUser();
        JsonArray days = call.has("trackedTimes") ? call.params.getAsJsonArray("trackedTimes") : new JsonArray();
        for (JsonElement element : days) {
            JsonObject day = element.getAsJsonObject();
            Date date = day.has("date") ? StubServer.DateAdapter.parse(day.get("date").getAsString()) : null;
            if (date == null) {
                throw StubServer.Fault.of(FAULT_NOT_FOUND);
            }
            String key = State.day(date);
            if (day.has("goal") && !day.get("goal").isJsonNull()) {
                user.dayGoals.put(key, day.get("goal").getAsInt());
            }
            if (day.has("times") && day.get("times").isJsonObject()) {
                Map<String, Integer> sections = user.trackedTimes.computeIfAbsent(key, k -> new LinkedHashMap<>());
                for (Map.Entry<String, JsonElement> time : day.getAsJsonObject("times").entrySet()) {
                    sections.merge(time.getKey(), Math.max(0, time.getValue().getAsInt()), Integer::sum);
                }
            }
            // A day whose learning time reached its goal (minutes) counts towards the streak.
            Integer goal = user.dayGoals.get(key);
            int seconds = user.trackedTimes.getOrDefault(key, new LinkedHashMap<>()).values().stream().mapToInt(Integer::intValue).sum();
            if (goal != null && goal > 0 && seconds >= goal * 60) {
                user.activeDays.add(key);
            }
        }
        return null;
    }

    private static Object getGoalHistory(StubServer.Call call) {
        State.Account user = call.requireUser();
        Date start = call.has("start") ? StubServer.DateAdapter.parse(call.str("start")) : null;
        String from = start != null ? State.day(start) : "";
        JsonArray stats = new JsonArray();
        for (Map.Entry<String, Map<String, Integer>> day : user.trackedTimes.tailMap(from, true).entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("date", day.getKey());
            Integer goal = user.dayGoals.get(day.getKey());
            if (goal == null && user.learnGoal != null) {
                goal = user.learnGoal / 60;
            }
            if (goal != null) {
                item.addProperty("goal", goal);
            }
            JsonObject times = new JsonObject();
            for (Map.Entry<String, Integer> section : day.getValue().entrySet()) {
                times.addProperty(section.getKey(), section.getValue());
            }
            item.add("times", times);
            stats.add(item);
        }
        JsonObject result = new JsonObject();
        result.add("timeStats", stats);
        return result;
    }
}
