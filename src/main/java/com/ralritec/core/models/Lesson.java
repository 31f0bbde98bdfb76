package com.ralritec.core.models;

import java.util.List;

/**
 * A lesson of a course module. Type 0 is a text lesson with checkpoints, type 1 a quiz-only
 * lesson. In modes 1, 2 and 4 the quiz texts carry the lesson content; other lessons are videos
 * of videoDuration seconds.
 */
public class Lesson {
    private int id;
    private String name;
    private int type;
    private int mode;
    private String tags;
    private boolean isPro;
    private int videoDuration;
    private List<Quiz> quizzes;
    /**
     * Set on lessons built on the device from quizzes of earlier modules; such a lesson has no
     * page of its own.
     */
    private transient boolean isShortcut;

    public int getId() {
        return id;
    }

    public int getMode() {
        return mode;
    }

    public String getName() {
        return name;
    }

    public Quiz getQuiz(int index) {
        return quizzes.get(index);
    }

    public List<Quiz> getQuizzes() {
        return quizzes;
    }

    /**
     * Space-separated discussion tags, or null.
     */
    public String getTags() {
        return tags;
    }

    public int getType() {
        return type;
    }

    public int getVideoDuration() {
        return videoDuration;
    }

    public boolean isPro() {
        return isPro;
    }

    public boolean isShortcut() {
        return isShortcut;
    }

    /**
     * A lesson of the course itself, which can be linked to, shared and bookmarked; false for a
     * shortcut lesson.
     */
    public boolean isStandalone() {
        return !isShortcut;
    }

    public void setIsShortcut(boolean isShortcut) {
        this.isShortcut = isShortcut;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setQuizzes(List<Quiz> quizzes) {
        this.quizzes = quizzes;
    }

    public void setType(int type) {
        this.type = type;
    }
}
