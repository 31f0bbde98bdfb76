/*
 * Holds one course in one language: it loads the course from its JSON file or from GetCourse,
 * indexes modules, lessons and quizzes by id, and owns the CourseProgressTracker. load is the
 * entry point; it answers from memory or the file when it can, then asks the server for a newer
 * version through fetchCourse. Lookups by id return null until the course is indexed, and
 * whenLoaded defers progress work until then. setLanguage and clearCourse drop the course, so the
 * next load starts over.
 */
package app.courses;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.ralritec.core.models.Course;
import com.ralritec.core.models.Lesson;
import com.ralritec.core.models.Quiz;
import com.ralritec.core.web.GetCourseResult;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.WebService;

import java.util.ArrayList;
import java.util.Locale;

public class CourseSession {
    private Course course;
    private StorageHelper fileStore;
    private SparseArray<Lesson> lessonsById;
    private SparseArray<Quiz> quizzesById;

    private int courseId;
    private String language;
    private String courseFileName;
    private WebService webService;
    private boolean loaded;
    private CourseProgressTracker progressTracker;
    /**
     * Each callback added here is told on every applied fetch; none are ever removed.
     */
    private ArrayList<CourseRepository.CourseCallback> callbacks = new ArrayList<>();
    private CurrentUser subscriptionState;
    private SparseArray<com.ralritec.core.models.Module> modulesById;
    private SparseIntArray moduleIndex;
    private SparseIntArray lessonModuleIds;

    public CourseSession(int courseId, String language, StorageHelper fileStore, WebService webService, CurrentUser subscriptionState) {
        this.courseId = courseId;
        this.fileStore = fileStore;
        this.webService = webService;
        this.progressTracker = new CourseProgressTracker(this, webService, fileStore);
        this.subscriptionState = subscriptionState;
        setLanguage(language);
    }

    /**
     * Rebuilds every index from course and is the only place loaded becomes true. If the second
     * module has id 9, moduleIndex maps 9 to 1.
     */
    private void indexCourse() {
        modulesById = new SparseArray<>();
        lessonsById = new SparseArray<>();
        quizzesById = new SparseArray<>();
        moduleIndex = new SparseIntArray();
        lessonModuleIds = new SparseIntArray();

        int mIndex = 0;

        for (com.ralritec.core.models.Module m : course.getModules()) {
            modulesById.put(m.getId(), m);
            moduleIndex.put(m.getId(), mIndex++);
            for (Lesson lesson : m.getLessons()) {
                lessonsById.put(lesson.getId(), lesson);
                lessonModuleIds.put(lesson.getId(), m.getId());

                for (Quiz quiz : lesson.getQuizzes()) {
                    quizzesById.put(quiz.getId(), quiz);
                }
            }
        }

        loaded = true;
    }

    /**
     * If loading fails the job is silently dropped.
     */
    private void whenLoaded(Runnable job) {
        if (loaded) {
            job.run();
        } else {
            load(new CourseRepository.LoadCallback() {
                @Override
                public void onComplete() {
                    job.run();
                }

                @Override
                public void onFailure() {

                }
            });
        }
    }

    private void notifyCallbacks() {
        for (CourseRepository.CourseCallback callback : callbacks) {
            callback.onCourseLoaded(course);
        }
    }

    /**
     * Progress is used only when the tracker is enabled and no pro subscription is active.
     */
    private boolean canUseProgress() {
        return progressTracker.isEnabled() && !subscriptionState.isProActive();
    }

    public void syncProgress() {
        whenLoaded(() -> progressTracker.syncWithServer());
    }

    /**
     * The current versionCode lets the server reply "not updated", and it is null on first fetch.
     * The file name is captured now, so the reply is stored for the language active at call time
     * and applied only if that language is still current.
     */
    public void fetchCourse(final CourseRepository.LoadCallback callback) {
        String versionCode = course != null ? course.getVersionCode() : null;
        String filename = courseFileName;

        webService.request(GetCourseResult.class, "GetCourse", ParamMap.create()
                .add("id", courseId)
                .add("versionCode", versionCode), r -> {

            if (r.isUpdated()) {
                fileStore.writeText(filename, webService.getGson().toJson(r.getCourse()));
                if (filename.equals(courseFileName)) {
                    course = r.getCourse();
                    indexCourse();
                    notifyCallbacks();

                    if (callback != null) {
                        callback.onComplete();
                    }
                } else if (callback != null) {
                    callback.onFailure();
                }

            } else if (callback != null) {
                callback.onFailure();
            }
        });
    }

    public void addCallback(CourseRepository.CourseCallback callback) {
        callbacks.add(callback);
    }

    public void pushProgress() {
        whenLoaded(() -> {
            progressTracker.pushToServer();
        });
    }

    /**
     * Scans the course directly rather than quizzesById, so course has to be set; returns the
     * first lesson that holds the quiz.
     */
    public Lesson findLessonByQuizId(int quizId) {
        for (com.ralritec.core.models.Module m : course.getModules()) {
            for (Lesson l : m.getLessons()) {
                for (Quiz q : l.getQuizzes()) {
                    if (q.getId() == quizId) {
                        return l;
                    }
                }
            }
        }
        return null;
    }

    public Course getCourse() {
        return course;
    }

    public int getCourseId() {
        return courseId;
    }

    public Lesson getLesson(int lessonId) {
        return lessonsById != null ? lessonsById.get(lessonId) : null;
    }

    public com.ralritec.core.models.Module getModule(int moduleId) {
        return modulesById != null ? modulesById.get(moduleId) : null;
    }

    public com.ralritec.core.models.Module getModuleForLesson(int lessonId) {
        // An unknown lesson maps to module id 0, because SparseIntArray returns 0 for missing
        // keys.
        return lessonModuleIds != null ? getModule(lessonModuleIds.get(lessonId)) : null;
    }

    public int getModuleIndex(int moduleId) {
        // A missing id also returns 0, the same as the first module's index.
        return moduleIndex.get(moduleId);
    }

    public CourseProgressTracker getProgressTracker() {
        return progressTracker;
    }

    public Quiz getQuiz(int quizId) {
        return quizzesById != null ? quizzesById.get(quizId) : null;
    }

    /**
     * Progress is pushed first whenever the tracker has no remote progress or progress can be
     * used. A loaded session answers at once without fetching. Otherwise fetchCourse always runs,
     * and the return value tells whether a course was available before that fetch.
     */
    public boolean load(CourseRepository.LoadCallback callback) {
        boolean result = true;

        if (!progressTracker.hasRemoteProgress() || canUseProgress()) {
            progressTracker.setSyncEnabled(!subscriptionState.isProActive());
            progressTracker.pushToServer();
        }

        if (loaded) {
            if (callback != null) {
                callback.onComplete();
            }
            return true;
        }

        if (course != null || loadFromCache()) {
            result = true;
            if (callback != null) {
                callback.onComplete();
                // Don't call again with result from server, but do fetch new version from the server.
                // Set callback to null so fetch function won't call again.
                callback = null;
            }
        } else {
            result = false;
        }

        fetchCourse(callback);

        return result;
    }

    public boolean loadFromCache() {
        try {
            String s = fileStore.readText(courseFileName);
            if (s != null) {
                course = webService.getGson().fromJson(s, Course.class);
                if (course != null) {
                    // A cached pro course without an active subscription is deleted and treated as
                    // absent, so load waits for the server.
                    if (course.isPro() && !subscriptionState.isProActive()) {
                        fileStore.deleteFile(courseFileName);
                        course = null;
                        loaded = false;
                        return false;
                    }
                    indexCourse();
                    // Sync is enabled by the same rule load uses.
                    if (!progressTracker.hasRemoteProgress() || canUseProgress()) {
                        progressTracker.setSyncEnabled(!subscriptionState.isProActive());
                    }
                    return true;
                }
            }
        } catch (Exception e) {

        }
        return false;
    }

    public boolean canStart() {
        return progressTracker.canStart(course);
    }

    public boolean isProUnlocked() {
        return loaded && progressTracker.isEnabled() && subscriptionState.isProActive();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isModuleAvailable(com.ralritec.core.models.Module module) {
        return progressTracker.isAvailable(module);
    }

    /**
     * Only the current language's file is deleted.
     */
    public void clearCourse() {
        loaded = false;
        course = null;
        fileStore.deleteFile(courseFileName);
    }

    public void setLanguage(String language) {
        if (language.equals(this.language))
            return;

        this.language = language;
        loaded = false;
        course = null;
        // Matches the name CourseRepository builds for this course and language, so both read and
        // write the same file.
        courseFileName = String.format(Locale.ROOT, "course_%d%s.json", courseId,
                language.equals("en") ? "" : language);
    }
}
