/*
 * Records a quiz's id, score, attempt number and time, stamped with the current time when it is
 * built. It is built either from raw values or from a QuizProgress, whose completion flag is not
 * carried over.
 */
package com.ralritec.core.models;

import java.util.Date;

public class QuizChangeset {
    private int quizId;
    private float score;
    private int attempt;
    private int time;
    private Date progressDate;

    public QuizChangeset(int quizId, float score, int attempt, int time) {
        this.quizId = quizId;
        this.score = score;
        this.attempt = attempt;
        this.time = time;
        // The timestamp reflects when the changeset was built, not when the quiz was taken.
        this.progressDate = new Date();
    }

    public QuizChangeset(QuizProgress quizProgress) {
        this.quizId = quizProgress.getQuizId();
        this.score = quizProgress.getScore();
        this.attempt = quizProgress.getAttempt();
        this.time = quizProgress.getTime();
        this.progressDate = new Date();
    }
}
