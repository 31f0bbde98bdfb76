package app.courses;

import com.google.gson.Gson;
import com.ralritec.app.App;
import com.ralritec.core.models.Course;
import com.ralritec.core.models.Lesson;
import com.ralritec.core.models.LessonProgress;
import com.ralritec.core.models.LessonState;
import com.ralritec.core.models.ModuleState;
import com.ralritec.core.models.Quiz;
import com.ralritec.core.models.QuizChangeset;
import com.ralritec.core.models.QuizProgress;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceResult;
import com.ralritec.core.web.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's progress in one course: per-lesson and per-quiz results, the XP balance that pays for
 * hints and skips, and the modules opened early through a shortcut test. Progress is kept in a
 * per-course file, merged with the server's copy, and changes are pushed back while sync is on.
 * <p>
 * Lesson and module states use LessonState's values: 0 locked, 1 completed, 2 the next one to
 * take (or in progress). Lessons open in course order; a passed shortcut test opens its module.
 */
public class CourseProgressTracker {

    public static final int STATE_DISABLED = LessonState.DISABLED;
    public static final int STATE_COMPLETED = LessonState.NORMAL;
    public static final int STATE_IN_PROGRESS = LessonState.ACTIVE;

    /**
     * Reasons passed to onProgressSynced.
     */
    public static final int REASON_SERVER_PROGRESS = 0;
    public static final int REASON_CLEARED = 1;
    public static final int REASON_PUSHED = 2;

    /**
     * XP earned the first time a quiz is answered correctly.
     */
    private static final int QUIZ_XP = 1;

    /**
     * Hint and skip, the actions spendXp pays for. A skip completes the quiz.
     */
    private static final int ACTION_SKIP = 2;

    /**
     * Receives progress changes of the course.
     */
    public interface DialogListener {
        /**
         * Local progress changed; showPath is set when the set of open lessons changed, e.g. a
         * lesson was completed.
         */
        void onDataChanged(int reason, boolean showPath);

        /**
         * An answer was recorded while the course screens are covered by the lesson.
         */
        void onBecomeHidden();

        void onProgressSynced(int reason);

        /**
         * The course's completion changed; progress is a percentage.
         */
        void onSelectionChanged(Integer courseId, int progress);
    }

    /**
     * What the tracker stores per course, and the shape of the server's progress.
     */
    static class ProgressData {
        private int xp;
        private List<LessonProgress> lessons = new ArrayList<>();
        private Map<Integer, Float> shortcutRatings = new HashMap<>();
        private List<QuizChangeset> pendingQuizzes = new ArrayList<>();
        private List<Integer> pendingLessonIds = new ArrayList<>();
        private Map<Integer, Float> pendingRatings = new HashMap<>();
        private int pendingXpSpent;
        private boolean remote;
    }

    /**
     * The server's answer to "GetCourseProgress".
     */
    public static class CourseProgressResult extends ServiceResult {
        private int xp;
        private List<LessonProgress> lessons;
        private Map<Integer, Float> shortcutRatings;

        public int getXp() {
            return xp;
        }

        public List<LessonProgress> getLessons() {
            return lessons;
        }

        public Map<Integer, Float> getShortcutRatings() {
            return shortcutRatings;
        }
    }

    private final CourseSession session;
    private final WebService webService;
    private final StorageHelper fileStore;
    private final List<DialogListener> listeners = new CopyOnWriteArrayList<>();

    private ProgressData data;
    private boolean syncEnabled = true;
    private boolean pushing;

    private Course statesCourse;
    private Map<Integer, LessonState> lessonStates;
    private Map<Integer, ModuleState> moduleStates;

    public CourseProgressTracker(CourseSession session, WebService webService, StorageHelper fileStore) {
        this.session = session;
        this.webService = webService;
        this.fileStore = fileStore;
        this.data = readData(webService.getGson(), fileStore, session.getCourseId());
    }

    private static String fileName(int courseId) {
        return String.format(Locale.ROOT, "progress_%d.json", courseId);
    }

    private static ProgressData readData(Gson gson, StorageHelper fileStore, int courseId) {
        String json = fileStore.readText(fileName(courseId));
        if (json != null) {
            try {
                ProgressData stored = gson.fromJson(json, ProgressData.class);
                if (stored != null) {
                    if (stored.lessons == null) stored.lessons = new ArrayList<>();
                    if (stored.shortcutRatings == null) stored.shortcutRatings = new HashMap<>();
                    if (stored.pendingQuizzes == null) stored.pendingQuizzes = new ArrayList<>();
                    if (stored.pendingLessonIds == null) stored.pendingLessonIds = new ArrayList<>();
                    if (stored.pendingRatings == null) stored.pendingRatings = new HashMap<>();
                    return stored;
                }
            } catch (RuntimeException ignored) {
                // An unreadable file counts as no progress.
            }
        }
        return new ProgressData();
    }

    /**
     * Removes the stored progress of a course.
     */
    public static void clearCourseProgress(StorageHelper fileStore, int courseId) {
        fileStore.deleteFile(fileName(courseId));
    }

    /**
     * True when the course has stored progress. save() keeps a file only while there is some.
     */
    public static boolean hasCourseProgress(StorageHelper fileStore, int courseId) {
        return fileStore.hasFile(fileName(courseId));
    }

    private void save() {
        boolean empty = data.lessons.isEmpty() && data.shortcutRatings.isEmpty()
                && data.pendingQuizzes.isEmpty() && data.pendingXpSpent == 0 && data.xp == 0;
        if (empty) {
            clearCourseProgress(fileStore, session.getCourseId());
        } else {
            fileStore.writeText(fileName(session.getCourseId()), webService.getGson().toJson(data));
        }
    }

    // Listeners

    public void addListener(DialogListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DialogListener listener) {
        listeners.remove(listener);
    }

    private void notifyDataChanged(int reason, boolean showPath) {
        for (DialogListener listener : listeners) {
            listener.onDataChanged(reason, showPath);
        }
    }

    private void notifySynced(int reason) {
        for (DialogListener listener : listeners) {
            listener.onProgressSynced(reason);
        }
    }

    private void notifyProgress() {
        int progress = getProgress();
        for (DialogListener listener : listeners) {
            listener.onSelectionChanged(session.getCourseId(), progress);
        }
        EventBus.getInstance().notify("pm_one_lesson_progress", session.getCourseId(), progress);
    }

    private void notifyAnswerRecorded() {
        for (DialogListener listener : listeners) {
            listener.onBecomeHidden();
        }
    }

    // State

    /**
     * Progress can be read and recorded once the stored progress is loaded.
     */
    public boolean isEnabled() {
        return data != null;
    }

    public void setSyncEnabled(boolean enabled) {
        syncEnabled = enabled;
    }

    /**
     * True once progress has been received from the server.
     */
    public boolean hasRemoteProgress() {
        return data.remote;
    }

    public boolean hasProgress() {
        return !data.lessons.isEmpty();
    }

    public LessonProgress getLessonProgress(int lessonId) {
        for (LessonProgress progress : data.lessons) {
            if (progress.getLessonId() == lessonId) {
                return progress;
            }
        }
        return null;
    }

    private LessonProgress obtainLessonProgress(int lessonId) {
        LessonProgress progress = getLessonProgress(lessonId);
        if (progress == null) {
            progress = new LessonProgress();
            progress.setLessonId(lessonId);
            data.lessons.add(progress);
        }
        return progress;
    }

    private void addPending(int lessonId, QuizProgress quiz) {
        data.pendingQuizzes.add(new QuizChangeset(quiz));
        if (!data.pendingLessonIds.contains(lessonId)) {
            data.pendingLessonIds.add(lessonId);
        }
    }

    private static QuizProgress findQuiz(LessonProgress progress, int quizId) {
        if (progress == null || progress.getQuizzes() == null) {
            return null;
        }
        for (QuizProgress quiz : progress.getQuizzes()) {
            if (quiz.getQuizId() == quizId) {
                return quiz;
            }
        }
        return null;
    }

    private static QuizProgress obtainQuiz(LessonProgress progress, int quizId) {
        QuizProgress quiz = findQuiz(progress, quizId);
        if (quiz == null) {
            quiz = new QuizProgress();
            quiz.setQuizId(quizId);
            if (progress.getQuizzes() == null) {
                progress.setQuizzes(new ArrayList<>());
            }
            progress.getQuizzes().add(quiz);
        }
        return quiz;
    }

    public int getAttempts(int lessonId, int quizId) {
        QuizProgress quiz = findQuiz(getLessonProgress(lessonId), quizId);
        return quiz != null ? quiz.getAttempt() : 0;
    }

    private boolean isLessonCompleted(int lessonId) {
        LessonProgress progress = getLessonProgress(lessonId);
        return progress != null && progress.getIsCompleted();
    }

    private void invalidateStates() {
        statesCourse = null;
        lessonStates = null;
        moduleStates = null;
    }

    /**
     * Walks the course in order and derives every lesson and module state. Rebuilt whenever the
     * progress or the session's course object changes.
     */
    private void computeStates() {
        Course course = session.getCourse();
        if (lessonStates != null && statesCourse == course) {
            return;
        }
        statesCourse = course;
        lessonStates = new HashMap<>();
        moduleStates = new HashMap<>();
        if (course == null || course.getModules() == null) {
            return;
        }
        boolean previousCompleted = true;
        for (com.ralritec.core.models.Module module : course.getModules()) {
            if (data.shortcutRatings.containsKey(module.getId())) {
                previousCompleted = true;
            }
            int completedLessons = 0;
            int totalLessons = 0;
            int completedItems = 0;
            int totalItems = 0;
            boolean anyOpen = false;
            for (Lesson lesson : module.getLessons()) {
                totalLessons++;
                LessonProgress progress = getLessonProgress(lesson.getId());
                LessonState state = new LessonState();
                int quizCount = lesson.getQuizzes() != null ? lesson.getQuizzes().size() : 0;
                int quizzesDone = 0;
                if (lesson.getQuizzes() != null) {
                    for (Quiz quiz : lesson.getQuizzes()) {
                        if (progress != null && progress.isQuizCompleted(quiz.getId())) {
                            quizzesDone++;
                        }
                    }
                }
                totalItems += quizCount;
                completedItems += quizzesDone;
                if (progress != null) {
                    state.setIsStarted(progress.getIsStarted());
                    state.setActiveQuizId(progress.getActiveQuizId());
                }
                state.setProgressPercent(quizCount == 0 ? 0 : 100 * quizzesDone / quizCount);
                if (progress != null && progress.getIsCompleted()) {
                    state.setState(STATE_COMPLETED);
                    state.setProgressPercent(100);
                    completedLessons++;
                    anyOpen = true;
                } else if (previousCompleted) {
                    state.setState(STATE_IN_PROGRESS);
                    previousCompleted = false;
                    anyOpen = true;
                } else {
                    state.setState(STATE_DISABLED);
                }
                lessonStates.put(lesson.getId(), state);
            }
            ModuleState moduleState = new ModuleState();
            moduleState.setCompletedLessons(completedLessons);
            moduleState.setTotalLessons(totalLessons);
            moduleState.setCompletedItems(completedItems);
            moduleState.setTotalItems(totalItems);
            if (totalLessons > 0 && completedLessons == totalLessons) {
                moduleState.setState(STATE_COMPLETED);
            } else if (anyOpen) {
                moduleState.setState(STATE_IN_PROGRESS);
            } else {
                moduleState.setState(STATE_DISABLED);
            }
            moduleStates.put(module.getId(), moduleState);
        }
    }

    /**
     * Never null: a lesson the course does not hold reads as locked.
     */
    public LessonState getLessonState(int lessonId) {
        computeStates();
        LessonState state = lessonStates.get(lessonId);
        if (state == null) {
            state = new LessonState();
            state.setState(STATE_DISABLED);
        }
        return state;
    }

    /**
     * Never null: a module the course does not hold reads as locked and empty.
     */
    public ModuleState getModuleState(int moduleId) {
        computeStates();
        ModuleState state = moduleStates.get(moduleId);
        if (state == null) {
            state = new ModuleState();
            state.setState(STATE_DISABLED);
        }
        return state;
    }

    public boolean isAvailable(com.ralritec.core.models.Module module) {
        return module != null && getModuleState(module.getId()).getState() != STATE_DISABLED;
    }

    public boolean isModuleCompleted(com.ralritec.core.models.Module module) {
        return module != null && getModuleState(module.getId()).getState() == STATE_COMPLETED;
    }

    public boolean isModuleComplete(com.ralritec.core.models.Module module) {
        return isModuleCompleted(module);
    }

    /**
     * True when every lesson of the course is completed, which opens the certificate.
     */
    public boolean canStart(Course course) {
        if (course == null || course.getModules() == null) {
            return false;
        }
        int lessons = 0;
        for (com.ralritec.core.models.Module module : course.getModules()) {
            for (Lesson lesson : module.getLessons()) {
                lessons++;
                if (!isLessonCompleted(lesson.getId())) {
                    return false;
                }
            }
        }
        return lessons > 0;
    }

    public int getCompletedLessonCount() {
        int count = 0;
        for (LessonProgress progress : data.lessons) {
            if (progress.getIsCompleted()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Completed lessons as a percentage of the course's lessons; 0 while the course is not
     * loaded.
     */
    public int getProgress() {
        Course course = session.getCourse();
        if (course == null || course.getModules() == null) {
            return 0;
        }
        int total = 0;
        int completed = 0;
        for (com.ralritec.core.models.Module module : course.getModules()) {
            for (Lesson lesson : module.getLessons()) {
                total++;
                if (isLessonCompleted(lesson.getId())) {
                    completed++;
                }
            }
        }
        return total == 0 ? 0 : 100 * completed / total;
    }

    public int getProgressPercent() {
        return getProgress();
    }

    // XP

    public int getXp() {
        return data.xp;
    }

    public boolean hasXp(int cost) {
        return data.xp >= cost;
    }

    /**
     * Pays for a hint (action 1) or a skip (action 2) on a quiz. A skip also completes the quiz.
     * Nothing happens when the balance does not cover the cost.
     */
    public void spendXp(int quizId, int cost, int action) {
        if (!hasXp(cost)) {
            return;
        }
        data.xp -= cost;
        data.pendingXpSpent += cost;
        boolean lessonCompleted = false;
        if (action == ACTION_SKIP) {
            Lesson lesson = session.findLessonByQuizId(quizId);
            if (lesson != null) {
                LessonProgress progress = obtainLessonProgress(lesson.getId());
                QuizProgress quiz = obtainQuiz(progress, quizId);
                quiz.setCompleted(true);
                addPending(lesson.getId(), quiz);
                lessonCompleted = updateLesson(lesson, progress, quizId);
            }
        }
        invalidateStates();
        save();
        notifyDataChanged(0, lessonCompleted);
        if (lessonCompleted) {
            notifyProgress();
        }
        pushToServer();
    }

    // Recording

    /**
     * Records one answer: counts the attempt and its time, completes the quiz when correct (the
     * first time earning XP), moves the lesson's active quiz on and completes the lesson once
     * all its quizzes are done.
     */
    public void recordAnswer(int lessonId, int quizId, boolean correct, int durationSeconds) {
        LessonProgress progress = obtainLessonProgress(lessonId);
        progress.setIsStarted(true);
        QuizProgress quiz = obtainQuiz(progress, quizId);
        quiz.setAttempt(quiz.getAttempt() + 1);
        quiz.setTime(quiz.getTime() + Math.max(0, durationSeconds));
        if (correct) {
            if (!quiz.isCompleted()) {
                data.xp += QUIZ_XP;
            }
            quiz.setCompleted(true);
            quiz.setScore(Math.max(quiz.getScore(), 1f / quiz.getAttempt()));
        }
        progress.setAttempt(Math.max(progress.getAttempt(), quiz.getAttempt()));
        addPending(lessonId, quiz);

        boolean lessonCompleted = false;
        Lesson lesson = session.getLesson(lessonId);
        if (lesson != null) {
            lessonCompleted = updateLesson(lesson, progress, correct ? quizId : 0);
        }
        invalidateStates();
        save();
        notifyDataChanged(0, lessonCompleted);
        notifyAnswerRecorded();
        if (lessonCompleted) {
            App.getInstance().getSettings().addCompletedLesson();
            notifyProgress();
        }
        pushToServer();
    }

    /**
     * Points the lesson at its first unfinished quiz and completes it when none is left. Returns
     * true when this call completed the lesson.
     */
    private boolean updateLesson(Lesson lesson, LessonProgress progress, int doneQuizId) {
        if (progress.getIsCompleted() || lesson.getQuizzes() == null) {
            return false;
        }
        int nextQuizId = 0;
        float scoreSum = 0;
        for (Quiz quiz : lesson.getQuizzes()) {
            QuizProgress quizProgress = findQuiz(progress, quiz.getId());
            if (quizProgress != null && quizProgress.isCompleted()) {
                scoreSum += quizProgress.getScore();
            } else if (nextQuizId == 0) {
                nextQuizId = quiz.getId();
            }
        }
        if (nextQuizId != 0) {
            progress.setActiveQuizId(nextQuizId);
            return false;
        }
        progress.setActiveQuizId(doneQuizId);
        progress.setIsCompleted(true);
        float score = lesson.getQuizzes().isEmpty() ? 1f : scoreSum / lesson.getQuizzes().size();
        progress.setScore(score);
        progress.setBestScore(Math.max(progress.getBestScore(), score));
        return true;
    }

    /**
     * Stores the result of a module's shortcut test; the rating (3 to 5 stars) opens the module
     * ahead of the lessons before it.
     */
    public void setRating(int moduleId, float rating) {
        Float previous = data.shortcutRatings.get(moduleId);
        if (previous == null || previous < rating) {
            data.shortcutRatings.put(moduleId, rating);
            data.pendingRatings.put(moduleId, rating);
        }
        invalidateStates();
        save();
        notifyDataChanged(0, true);
        pushToServer();
    }

    // Clearing

    /**
     * Forgets the local progress without telling anyone, e.g. before all courses are reset.
     */
    public void clearLocal() {
        data = new ProgressData();
        invalidateStates();
        clearCourseProgress(fileStore, session.getCourseId());
    }

    /**
     * Forgets the progress after the server reset it, and tells the listeners.
     */
    public void clearProgress() {
        clearLocal();
        notifySynced(REASON_CLEARED);
        notifyProgress();
    }

    /**
     * Rebuilds the lesson and module states against a freshly fetched version of the course. The
     * recorded answers are kept.
     */
    public void resetCourseProgress(int courseId) {
        if (courseId != session.getCourseId()) {
            return;
        }
        invalidateStates();
        notifyDataChanged(1, true);
    }

    // Server

    /**
     * Sends the answers, XP spent and shortcut results recorded since the last push. Does
     * nothing while sync is off, while a push is running, or when there is nothing new.
     */
    public void pushToServer() {
        if (!syncEnabled || pushing) {
            return;
        }
        if (data.pendingQuizzes.isEmpty() && data.pendingRatings.isEmpty() && data.pendingXpSpent == 0) {
            return;
        }
        final List<QuizChangeset> quizzes = new ArrayList<>(data.pendingQuizzes);
        final Map<Integer, Float> ratings = new HashMap<>(data.pendingRatings);
        final int xpSpent = data.pendingXpSpent;
        pushing = true;
        webService.request(ServiceResult.class, "PushCourseProgress", ParamMap.create()
                .add("courseId", session.getCourseId())
                .add("quizzes", quizzes)
                .add("shortcutRatings", ratings)
                .add("xpSpent", xpSpent), result -> {
            pushing = false;
            if (result.isSuccessful()) {
                data.pendingQuizzes.removeAll(quizzes);
                if (data.pendingQuizzes.isEmpty()) {
                    data.pendingLessonIds.clear();
                }
                for (Integer moduleId : ratings.keySet()) {
                    data.pendingRatings.remove(moduleId);
                }
                data.pendingXpSpent -= xpSpent;
                save();
                notifySynced(REASON_PUSHED);
            }
        });
    }

    /**
     * Fetches the server's progress and merges it: the server's lessons replace local ones,
     * except lessons with answers not yet pushed, and unpushed XP spending is kept off the
     * balance.
     */
    public void syncWithServer() {
        final int courseId = session.getCourseId();
        webService.request(CourseProgressResult.class, "GetCourseProgress", ParamMap.create()
                .add("courseId", courseId), result -> {
            if (!result.isSuccessful() || courseId != session.getCourseId()) {
                return;
            }
            if (result.getLessons() != null) {
                for (LessonProgress remote : result.getLessons()) {
                    if (data.pendingLessonIds.contains(remote.getLessonId())) {
                        continue;
                    }
                    LessonProgress local = getLessonProgress(remote.getLessonId());
                    if (local != null) {
                        data.lessons.remove(local);
                    }
                    if (remote.getQuizzes() == null) {
                        remote.setQuizzes(new ArrayList<>());
                    }
                    data.lessons.add(remote);
                }
            }
            if (result.getShortcutRatings() != null) {
                for (Map.Entry<Integer, Float> entry : result.getShortcutRatings().entrySet()) {
                    Float local = data.shortcutRatings.get(entry.getKey());
                    if (local == null || local < entry.getValue()) {
                        data.shortcutRatings.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            data.xp = Math.max(0, result.getXp() - data.pendingXpSpent);
            data.remote = true;
            invalidateStates();
            save();
            notifySynced(REASON_SERVER_PROGRESS);
            notifyProgress();
        });
    }
}
