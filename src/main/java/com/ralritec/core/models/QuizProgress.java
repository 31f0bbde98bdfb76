/*
 * Mutable record of one quiz's progress: id, completion flag, score, attempt count and time.
 * QuizChangeset copies every field except the completion flag.
 */
package com.ralritec.core.models;

public class QuizProgress {
    private int quizId;
    private boolean isCompleted;
    /**
     * A float, passed unchanged into QuizChangeset's score.
     */
    private float score;
    private int attempt;
    private int time;
    
    public int getAttempt() {
        return attempt;
    }

    public int getQuizId() {
        return quizId;
    }

    public float getScore() {
        return score;
    }

    public int getTime() {
        return time;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public void setAttempt(int attempt) {
        this.attempt = attempt;
    }

    public void setCompleted(boolean completed) {
        isCompleted = completed;
    }

    public void setQuizId(int quizId) {
        this.quizId = quizId;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
