/*
 * Mutable holder for how a lesson is shown: a state code, a progress percentage, a started flag
 * and the active quiz id.
 */
package com.ralritec.core.models;

public class LessonState {
    /**
     * These are the codes meant for the state field, but setState stores any int without checking
     * it against them.
     */
    public static final int ACTIVE = 2;
    public static final int DISABLED = 0;
    public static final int NORMAL = 1;
    private int activeQuizId;
    private boolean isStarted;
    private int progressPercent;
    private int state;

    public int getActiveQuizId() {
        return this.activeQuizId;
    }

    public int getProgressPercent() {
        return this.progressPercent;
    }

    public int getState() {
        return this.state;
    }

    public boolean isStarted() {
        return this.isStarted;
    }

    public void setActiveQuizId(int activeQuizId) {
        this.activeQuizId = activeQuizId;
    }

    public void setIsStarted(boolean isStarted) {
        this.isStarted = isStarted;
    }

    /**
     * No range check is made, so values outside 0 to 100 are stored as given.
     */
    public void setProgressPercent(int progressPercent) {
        this.progressPercent = progressPercent;
    }

    public void setState(int state) {
        this.state = state;
    }
}
