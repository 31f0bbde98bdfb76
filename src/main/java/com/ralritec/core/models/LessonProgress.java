/*
 * Holds one lesson's progress: the attempt count, current and best score, started and completed
 * flags, the active quiz id and a list of per-quiz progress entries. isQuizCompleted answers from
 * the lesson-level flag first and only then looks in that list.
 */
package com.ralritec.core.models;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LessonProgress {
    private int activeQuizId;
    private int attempt;
    private float bestScore;
    private boolean isCompleted;
    private boolean isStarted;
    private int lessonId;
    private List<QuizProgress> quizzes;
    private float score;

    /**
     * Starting with an empty list means isQuizCompleted has nothing to iterate instead of a null.
     * setQuizzes can still install null, which isQuizCompleted checks for.
     */
    public LessonProgress() {
        this.setQuizzes(new ArrayList<>());
    }

    public int getActiveQuizId() {
        return this.activeQuizId;
    }

    public int getAttempt() {
        return this.attempt;
    }

    public float getBestScore() {
        return this.bestScore;
    }

    /**
     * The field is a primitive boolean, so the boxed result is never null.
     */
    public Boolean getIsCompleted() {
        return this.isCompleted;
    }

    public Boolean getIsStarted() {
        return this.isStarted;
    }

    public int getLessonId() {
        return this.lessonId;
    }

    public List<QuizProgress> getQuizzes() {
        return this.quizzes;
    }

    public float getScore() {
        return this.score;
    }

    /**
     * Any quiz id counts as completed once the whole lesson is completed. Otherwise the first
     * entry with a matching id decides, so later duplicates are ignored, and an id not in the list
     * gives false. Example: the lesson is not completed and quizzes is [{id 5, not completed}, {id
     * 5, completed}], so isQuizCompleted(5) returns false.
     */
    public boolean isQuizCompleted(int quizId) {
        if (this.isCompleted) {
            return true;
        }
        List<QuizProgress> list = this.quizzes;
        if (list != null) {
            Iterator<QuizProgress> it = list.iterator();
            while (it.hasNext()) {
                QuizProgress next = it.next();
                if (next.getQuizId() == quizId) {
                    return next.isCompleted();
                }
            }
        }
        return false;
    }

    public void setActiveQuizId(int activeQuizId) {
        this.activeQuizId = activeQuizId;
    }

    public void setAttempt(int attempt) {
        this.attempt = attempt;
    }

    public void setBestScore(float bestScore) {
        this.bestScore = bestScore;
    }

    /**
     * The Boolean is unboxed into a primitive, so passing null throws NullPointerException; the
     * same holds for setIsStarted.
     */
    public void setIsCompleted(Boolean isCompleted) {
        this.isCompleted = isCompleted;
    }

    public void setIsStarted(Boolean isStarted) {
        this.isStarted = isStarted;
    }

    public void setLessonId(int lessonId) {
        this.lessonId = lessonId;
    }

    public void setQuizzes(List<QuizProgress> quizzes) {
        this.quizzes = quizzes;
    }

    public void setScore(float score) {
        this.score = score;
    }
}
