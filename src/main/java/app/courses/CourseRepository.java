/*
 * Keeps the course catalog, the level table and one weakly held CourseSession per course, loading
 * them from local JSON files or the web service. loadCatalog reads the catalog and levels from
 * disk. fetchCourses replaces both from GetCourses and writes both files back. File names carry
 * the language as a suffix except for en, and setLanguage moves live sessions to the new language
 * and reloads the catalog.
 */
package app.courses;

import android.util.SparseArray;

import com.google.gson.reflect.TypeToken;
import com.ralritec.core.models.Course;
import com.ralritec.core.models.CourseInfo;
import com.ralritec.core.models.Level;
import com.ralritec.core.web.GetCourseResult;
import com.ralritec.core.web.GetCoursesResult;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceResult;
import com.ralritec.core.web.WebService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CourseRepository {
    private String language;
    private StorageHelper fileStore;
    private WebService webService;
    private List<CourseInfo> courseInfos;
    /**
     * Weak references let a session be collected once no caller holds it; getCourseSession then
     * builds a fresh one with no course loaded.
     */
    private SparseArray<WeakReference<CourseSession>> courseSessions;
    private CurrentUser subscriptionState;
    private SparseArray<Level> levels;
    private String coursesFileName;

    public CourseRepository(StorageHelper fileStore, WebService webService, CurrentUser subscriptionState, String language) {
        this.fileStore = fileStore;
        this.webService = webService;
        this.subscriptionState = subscriptionState;
        this.courseSessions = new SparseArray<>();
        setLanguage(language);
    }

    /**
     * Course 12 maps to course_12.json for en and to course_12es.json for es.
     */
    private String courseFileName(int courseId) {
        return String.format(Locale.ROOT, "course_%d%s.json", courseId,
                language.equals("en") ? "" : language);
    }

    /**
     * Sized for the list plus the placeholder. A later level with the same number replaces an
     * earlier one.
     */
    private void setLevels(List<Level> levelList) {
        levels = new SparseArray<>(levelList.size() + 1);

        // placeholder level at number 0
        levels.put(0, new Level());

        for (Level level : levelList) {
            levels.put(level.getNumber(), level);
        }
    }

    /**
     * Clears local progress for live sessions, then stored progress for every catalog course,
     * including courses with no live session.
     */
    private void resetProgressAndClear() {
        for (int i = 0; i < courseSessions.size(); i++) {
            CourseSession session = courseSessions.valueAt(i).get();
            if (session != null) {
                session.getProgressTracker().clearLocal();
            }
        }

        if (courseInfos != null) {
            for (CourseInfo info : courseInfos) {
                CourseProgressTracker.clearCourseProgress(fileStore, info.getId());
            }
        }
    }

    public CourseSession getCourseSession(int courseId) {
        WeakReference<CourseSession> reference = courseSessions.get(courseId);
        CourseSession session = reference != null ?  reference.get() : null;

        if (session == null) {
            session = new CourseSession(courseId, language, fileStore, webService, subscriptionState);
            courseSessions.put(courseId, new WeakReference<>(session));
        }
        return session;
    }

    public CourseInfo findCourseByAlias(String alias) {
        if (courseInfos == null || alias == null)
            return null;

        alias = alias.toLowerCase(Locale.ROOT);
        for (CourseInfo info : courseInfos) {
            if (info.getAlias().toLowerCase(Locale.ROOT).equals(alias)) {
                return info;
            }
        }

        return null;
    }

    public CourseInfo findCourseInfo(int courseId) {
        if(courseInfos != null) {
            for (CourseInfo info : courseInfos) {
                if(info.getId() == courseId) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Reads only the local file for the current language; a missing or unparsable file gives null.
     */
    public Course loadCourse(int courseId)  {
        try {
            String s = fileStore.readText(courseFileName(courseId));
            if(s != null) {
                return webService.getGson().fromJson(s, Course.class);
            }
        }
        catch (Exception ignore) {
        }
        return null;
    }

    public List<CourseInfo> getCourseInfos() {
        return courseInfos;
    }

    /**
     * Walks down from number to 1 and returns the first level that has a status. If only levels 1
     * and 4 have one, getLevel(3) returns level 1. A number of 0 or less gives null.
     */
    public Level getLevel(int number) {
        while (number >= 1) {

            if (levels.get(number).getStatus() != null) {
                return levels.get(number);
            }
            number--;
        }
       return null;
    }

    public List<CourseInfo> getLessonFactoryCourses() {
        if(courseInfos == null) {
            return null;
        }

        List<CourseInfo> courses = new ArrayList<>();

        for (CourseInfo info : courseInfos) {
            if(info.isLessonFactoryEnabled()) {
                courses.add(info);
            }
        }

        // This entry is appended on every call, so a loaded catalog never yields an empty list.
        CourseInfo html = new CourseInfo();
        html.setLanguage("c");
        html.setLanguageName("C");
        html.setPlaygroundEnabled(true);

        courses.add(html);


        return courses;
    }

    public Level levelAt(int index) {
        return levels.get(index);
    }

    public int[] getLevelXpThresholds() {
        // Entries follow ascending level number, so index 0 holds the placeholder's max xp.
        int[] thresholds = new int[levels.size()];
        for (int i = 0; i < levels.size(); i++) {
            thresholds[i] = levels.valueAt(i).getMaxXp();
        }

        return thresholds;
    }

    public Level levelForXp(int xp) {
        // starting from element 1
        for (int i = 1; i < levels.size();i++) {
            if (levels.valueAt(i).getMaxXp() > xp) {
                return levels.valueAt(i);
            }
        }

        return null;
    }

    public Level nextLevelWithStatus(int number) {
        for (int i = number + 1; i < levels.size(); i++) {
            if (levels.get(i).getStatus() != null) {
                return levels.get(i);
            }
        }
        return null;
    }

    public List<CourseInfo> getPlayableCourses() {
        if(courseInfos == null) {
            return null;
        }

        List<CourseInfo> courses = new ArrayList<>();
        for (CourseInfo info : courseInfos) {
            if(info.isPlayEnabled())
                courses.add(info);
        }

        return courses;
    }

    public boolean loadCatalog() {
        // True only when a catalog and levels are both held afterwards. A missing file leaves the
        // earlier value in place, and parse errors are swallowed as false.
        boolean success = false;

        try
        {
            // load course info
            String s = fileStore.readText(coursesFileName);
            if (s != null) {
                courseInfos = webService.getGson().fromJson(s, new TypeToken<List<CourseInfo>>() {}.getType());
            }

            s = fileStore.readText("levels.json");
            if(s != null) {
                setLevels(webService.getGson().fromJson(s, new TypeToken<List<Level>>() {}.getType()));
            }

            success = courseInfos != null && levels != null;

        }
        catch (Exception ignore) {
        }

        return success;
    }

    public void reset() {
        resetProgressAndClear();
        courseSessions.clear();
    }

    /**
     * A live session clears its own course and file; otherwise only the current language's file is
     * deleted.
     */
    public void invalidateCourses(boolean proOnly) {
        if(courseInfos == null)
            return;

        for (CourseInfo c : courseInfos) {
            if (proOnly && !c.isPro())
                continue;

            WeakReference<CourseSession> ref = courseSessions.get(c.getId());
            CourseSession session = ref != null ? ref.get() : null;

            if (session != null) {
                session.clearCourse();
            }
            else {
                String filename = courseFileName(c.getId());
                fileStore.deleteFile(filename);
            }
        }
    }

    public void resetProgress() {
        if(courseInfos == null)
            return;

        // ResetProgress is sent only for courses with stored progress, and the reply is ignored.
        for(CourseInfo c : courseInfos) {
            if(CourseProgressTracker.hasCourseProgress(fileStore, c.getId())) {
                webService.request(ServiceResult.class, "ResetProgress", ParamMap.create()
                        .add("courseId", c.getId()), null);
            }
        }
    }

    public void setLanguage(String language) {
        // In the constructor this.language is still null, so the first call always proceeds. The
        // catalog is reloaded only if one was loaded before.
        if(language.equals(this.language))
            return;

        if(courseInfos != null) {
            for (CourseInfo ci : courseInfos) {
                WeakReference<CourseSession> ref = courseSessions.get(ci.getId());
                CourseSession session = ref != null ? ref.get() : null;
                if(session != null) {
                    session.setLanguage(language);
                }
            }
        }

        this.language = language;
        coursesFileName = String.format(Locale.ROOT, "courses%s.json", language.equals("en") ? "" : language);

        if(courseInfos != null) {
            loadCatalog();
        }
    }

    /**
     * Always asks for version 0 and writes the file only when the reply is marked updated. The
     * callback receives r.getCourse() either way, and cacheCourse treats null as failure.
     */
    public void fetchCourse(int courseId, CourseCallback callback) {
        String filename = courseFileName(courseId);
        webService.request(GetCourseResult.class, "GetCourse", ParamMap.create()
            .add("id", courseId)
            .add("version", 0), r -> {
                if(r.isUpdated()) {
                    fileStore.writeText(filename, webService.getGson().toJson(r.getCourse()));
                }
                callback.onCourseLoaded(r.getCourse());
        });
    }

    public void fetchCourses(LoadCallback loadCallback) {
        webService.request(GetCoursesResult.class, "GetCourses", null, r -> {

            // On success, the catalog and levels are replaced in memory and written to their files
            // before onComplete runs.
            if (r.isSuccessful()) {
                courseInfos = r.getCourses();
                fileStore.writeText(coursesFileName, webService.getGson().toJson(courseInfos));
                fileStore.writeText("levels.json", webService.getGson().toJson(r.getLevels()));
                setLevels(r.getLevels());
                if (loadCallback != null) {
                    loadCallback.onComplete();
                }
            } else if (loadCallback != null) {
                loadCallback.onFailure();
            }
        });
    }

    public interface CourseCallback {
        void onCourseLoaded(Course course);
    }

    public interface LoadCallback {
        void onComplete();
        void onFailure();
    }
}
