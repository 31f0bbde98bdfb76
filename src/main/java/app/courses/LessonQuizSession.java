/*
 * Holds the state of one quiz screen: the course, lesson and quiz shown, plus a shortcut mode that
 * gathers quizzes from several modules into a built lesson. QuizSessionBuilder writes the launch
 * arguments into a Bundle under the same keys the constructor reads back. The constructor resolves
 * lesson and quiz through CourseSession only if the course is already loaded; otherwise they stay
 * null until initialize runs. In shortcut mode a QuizScore tracks the run, and saveState and
 * restoreState keep the chosen quiz ids so a rebuilt lesson holds the same quizzes.
 */
package app.courses;

import android.content.Context;
import android.os.Bundle;

import com.ralritec.core.models.Course;
import com.ralritec.core.models.Lesson;
import com.ralritec.core.models.LessonState;
import com.ralritec.core.models.Quiz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LessonQuizSession {

    private static final String SHORTCUT_IDS_KEY = "shortcut_quiz_ids";

    private static final String PARAMETER_COURSE_ID = "course_id";
    private static final String PARAMETER_LESSON_ID = "lesson_id";
    private static final String PARAMETER_QUIZ_ID = "quiz_id";
    private static final String PARAMETER_SHORTCUT_MODULE_ID = "shortcut_module_id";
    private static final String PARAMETER_IS_SHORTCUT = "is_shortcut";
    private static final String PARAMETER_QUIZ_INDEX = "quiz_index";
    private static final String PARAMETER_QUIZ_COUNT = "quiz_count";
    private static final String PARAMETER_COMMENT_ID = "comment_id";
    private static final String PARAMETER_COMMENT_TYPE = "comment_type";

    private CourseSession repository;
    private Context context;
    private QuizScore quizController;

    private Lesson lesson;
    private int lessonId;
    private int quizId;
    private Quiz quiz;
    private int quizIndex;
    private int quizCount;
    private int courseId;
    private int commentId, commentType;
    private int shortcutModuleId;

    private boolean isShortcut;

    private LessonQuizSession(CourseSession course, Bundle args, Context context) {
        this.repository = course;
        this.context = context;

        this.courseId = args.getInt(PARAMETER_COURSE_ID);
        this.lessonId = args.getInt(PARAMETER_LESSON_ID);
        this.quizId = args.getInt(PARAMETER_QUIZ_ID);
        this.shortcutModuleId = args.getInt(PARAMETER_SHORTCUT_MODULE_ID);
        this.isShortcut = args.getBoolean(PARAMETER_IS_SHORTCUT);
        // -1 marks an unknown index, which initialize then looks up from the quiz's position in
        // the lesson; the builder writes -1 by default too.
        this.quizIndex = args.getInt(PARAMETER_QUIZ_INDEX, -1);
        this.quizCount = args.getInt(PARAMETER_QUIZ_COUNT);
        this.commentId = args.getInt(PARAMETER_COMMENT_ID);
        this.commentType = args.getInt(PARAMETER_COMMENT_TYPE);

        // When the course isn't loaded yet, lesson, quiz and quizController stay null until
        // initialize is called.
        if (course.isLoaded())
            initialize();
    }

    public void saveShowAds(Bundle state, boolean showAds) {
        state.putBoolean("show_ads", showAds);
    }

    public void saveCommentState(Bundle state) {
        state.putInt(PARAMETER_COMMENT_ID, commentId);
        state.putInt(PARAMETER_COMMENT_TYPE, commentType);
    }

    public int getCommentId() {
        return commentId;
    }

    public int getCommentType() {
        return commentType;
    }

    public int getCourseId() {
        return courseId;
    }

    public static QuizSessionBuilder newBuilder() {
        return new QuizSessionBuilder();
    }

    public static LessonQuizSession create(CourseSession repository, Bundle args, Context context) {
        return new LessonQuizSession(repository, args, context);
    }

    private Lesson buildShortcutLesson(int moduleId, int[] quizIds) {
        Lesson l = new Lesson();
        l.setType(1);
        l.setName(context.getString(StringIds.quiz_shortcut_title));
        l.setIsShortcut(true);

        // Null ids means a fresh pick: quizzes from earlier unfinished modules are shuffled and
        // cut to at most 10, so 23 candidates give 10 and 4 candidates give all 4.
        if (quizIds == null) {
            List<Quiz> quizzes = collectModuleQuizzes(moduleId);

            //Shuffle the list
            Collections.shuffle(quizzes);

            //Take the first 10 questions only
            quizzes = quizzes.subList(0, Math.min(quizzes.size(), 10));

            l.setQuizzes(quizzes);
        } else {
            // Given ids, as restoreState passes, rebuild the same quizzes in the saved order,
            // skipping any id the repository no longer returns.
            List<Quiz> quizzes = new ArrayList<>();

            for (int id : quizIds) {
                Quiz q = repository.getQuiz(id);

                if (q == null)
                    continue;

                quizzes.add(q);
            }

            l.setQuizzes(quizzes);
        }

        return l;
    }

    /**
     * Walks modules in course order up to but not including moduleId, skipping modules whose state
     * is 1 and lessons whose state is 1, and adds every quiz of the remaining lessons of type 1.
     * If moduleId is the first module the result is empty; if it isn't found, all modules are
     * scanned.
     */
    private ArrayList<Quiz> collectModuleQuizzes(int moduleId) {
        ArrayList<Quiz> quizzes = new ArrayList<>();

        CourseProgressTracker progress = repository.getProgressTracker();

        for (com.ralritec.core.models.Module module : repository.getCourse().getModules()) {
            //If it's the target module, stop looking
            if (module.getId() == moduleId)
                break;

            //If module is completed, do not consider
            if (progress.getModuleState(module.getId()).getState() == 1)
                continue;

            for (Lesson lesson : module.getLessons()) {
                //Only load quiz slides
                if (lesson.getType() == 1) {

                    //If lesson is not completed
                    if (progress.getLessonState(lesson.getId()).getState() != 1) {
                        quizzes.addAll(lesson.getQuizzes());
                    }
                }
            }
        }

        return quizzes;
    }

    public Lesson getLesson() {
        return lesson;
    }

    public int getLessonId() {
        return lessonId;
    }

    /**
     * Resolves the module through the repository on each call, so lesson must already be set by
     * initialize or restoreState.
     */
    public com.ralritec.core.models.Module getModule() {
        return repository.getModuleForLesson(lesson.getId());
    }

    public Quiz getQuiz() {
        return quiz;
    }

    /**
     * A positive count from the launch arguments wins over the size of the lesson's own quiz list.
     */
    public int getQuizCount() {
        if (quizCount > 0)
            return quizCount;

        return lesson.getQuizzes().size();
    }

    public int getQuizId() {
        return quizId;
    }

    public int getQuizIndex() {
        return quizIndex;
    }

    public QuizScore getQuizController() {
        return quizController;
    }

    public boolean isLastModuleInCourse() {
        Course course = repository.getCourse();

        // Modules are compared by reference, so this holds only when the repository returns the
        // same Module object the course holds at its last position.
        return isLastLessonInModule() && course.getModule(course.getModuleCount() - 1) == getModule();
    }

    public boolean isLastLessonInModule() {
        com.ralritec.core.models.Module module = getModule();

        return module.getLesson(module.getLessonCount() - 1) == lesson;
    }

    /**
     * Returns true only when the current lesson's state is not 1 and every other lesson of the
     * module has state 1; lessons are matched by reference.
     */
    public boolean isModuleCompleted() {
        //Lesson is completed already
        if (repository.getProgressTracker().getLessonState(lessonId).getState() == 1)
            return false;

        com.ralritec.core.models.Module module = getModule();

        //Check if all other lessons are completed
        for (Lesson lesson : module.getLessons()) {
            if (lesson == this.lesson)
                continue;

            if (repository.getProgressTracker().getLessonState(lesson.getId()).getState() != 1)
                return false;
        }

        return true;
    }

    public boolean isShortcut() {
        return isShortcut;
    }

    public void restoreState(Bundle state) {
        // quizController is assigned only in the shortcut branch of initialize, so saving and
        // restoring act only for shortcut sessions. The ids read here are those saveState wrote,
        // so the rebuilt lesson holds the same quizzes rather than a new shuffle.
        if (quizController != null) {
            this.lesson = buildShortcutLesson(shortcutModuleId, state.getIntArray(SHORTCUT_IDS_KEY));

            quizController.restoreState(state);
        }
    }

    public void saveState(Bundle state) {
        if (quizController != null) {
            List<Quiz> quizzes = this.lesson.getQuizzes();

            int[] ids = new int[quizzes.size()];

            for (int i = 0; i < quizzes.size(); i++) {
                ids[i] = quizzes.get(i).getId();
            }

            state.putIntArray(SHORTCUT_IDS_KEY, ids);

            quizController.saveState(state);
        }
    }

    public boolean hasComment() {
        return commentId > 0;
    }

    public void initialize() {
        if (isShortcut) {

            //Build lesson for shortcut
            if (shortcutModuleId > 0) {
                // Skips rebuilding when both a lesson and a controller already exist, so a
                // restored or earlier shuffle isn't replaced; the controller is sized to the
                // number of quizzes drawn. A module id of 0 leaves lesson and controller null.
                if (lesson == null || quizController == null) {
                    lesson = buildShortcutLesson(shortcutModuleId, null);

                    quizController = new QuizScore(shortcutModuleId, lesson.getQuizzes().size());
                }
            }

        } else {
            //Load lesson
            lesson = repository.getLesson(lessonId);

            //Quiz not set, set current quiz
            if (quizId == 0) {
                // With no quiz id given, resume the lesson's active quiz if its state says it was
                // started, else fall back to the first quiz.
                LessonState state = repository.getProgressTracker().getLessonState(lesson.getId());

                //Load from current state
                if (state != null && state.isStarted())
                    quizId = state.getActiveQuizId();

                //Load from first quiz
                if (quizId <= 0)
                    quizId = lesson.getQuiz(0).getId();

            } else if (lessonId == 0) {
                // A quiz id without a lesson id finds the owning lesson by its quiz and fills in
                // lessonId.
                lesson = repository.findLessonByQuizId(quizId);
                lessonId = lesson.getId();
            }
        }

        if (quizId > 0)
            quiz = repository.getQuiz(quizId);

        // Finds the position by reference among the lesson's quizzes; if the quiz isn't in the
        // list, the index stays -1.
        if (quizIndex == -1 && quiz != null && lesson != null) {
            for (int i = 0; i < lesson.getQuizzes().size(); i++) {
                if (lesson.getQuiz(i) == quiz) {
                    quizIndex = i;
                    break;
                }
            }
        }
    }

    /**
     * Collects launch parameters and writes them under the constructor's keys; ids left at 0 are
     * omitted and read back as 0 by Bundle.getInt.
     */
    public static class QuizSessionBuilder {
        private int courseId;
        private int lessonId;
        private int quizId;
        private int shortcutModuleId;
        private int quizIndex = -1;
        private int quizCount;
        private int commentType, commentId;
        private boolean isShortcut;
        private boolean showAds;

        public QuizSessionBuilder setCourseId(int courseId) {
            this.courseId = courseId;
            return this;
        }

        public QuizSessionBuilder setLessonId(int lessonId) {
            this.lessonId = lessonId;
            return this;
        }


        public QuizSessionBuilder setQuizCount(int quizCount) {
            this.quizCount = quizCount;
            return this;
        }


        public QuizSessionBuilder setQuizId(int quizId) {
            this.quizId = quizId;
            return this;
        }

        public QuizSessionBuilder setQuizIndex(int quizIndex) {
            this.quizIndex = quizIndex;
            return this;
        }


        public QuizSessionBuilder setShortcut(boolean shortcut) {
            isShortcut = shortcut;
            return this;
        }

        public QuizSessionBuilder setShortcutModuleId(int shortcutModuleId) {
            // Setting a module id also switches on shortcut mode; a later setShortcut(false)
            // undoes that.
            isShortcut = true;
            this.shortcutModuleId = shortcutModuleId;
            return this;
        }


        public QuizSessionBuilder setComment(int commentId, int commentType) {
            this.commentId = commentId;
            this.commentType = commentType;
            return this;
        }

        public Bundle build() {
            Bundle b = new Bundle();
            b.putInt(PARAMETER_COURSE_ID, courseId);

            if (lessonId > 0)
                b.putInt(PARAMETER_LESSON_ID, lessonId);

            if (quizId > 0)
                b.putInt(PARAMETER_QUIZ_ID, quizId);

            // The comment type is written only together with a positive comment id.
            if (commentId > 0) {
                b.putInt(PARAMETER_COMMENT_ID, commentId);
                b.putInt(PARAMETER_COMMENT_TYPE, commentType);
            }

            if (shortcutModuleId > 0)
                b.putInt(PARAMETER_SHORTCUT_MODULE_ID, shortcutModuleId);
            b.putBoolean(PARAMETER_IS_SHORTCUT, isShortcut);
            // quizIndex is always written, so an unset index arrives as -1; show_ads is the same
            // key saveShowAds uses.
            b.putInt(PARAMETER_QUIZ_INDEX, quizIndex);
            b.putInt(PARAMETER_QUIZ_COUNT, quizCount);
            b.putBoolean("show_ads", showAds);

            return b;
        }


    }


}
