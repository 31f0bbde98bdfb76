package com.ralritec.core.models;

import java.util.Date;

/**
 * Wins and losses of one course's challenges at a point in time.
 */
public class ContestHistory {
    private int courseId;
    private Date date;
    private int wins;
    private int loses;

    public int getCourseId() {
        return courseId;
    }

    public Date getDate() {
        return date;
    }

    public int getLoses() {
        return loses;
    }

    public int getWins() {
        return wins;
    }

    public void setLoses(int loses) {
        this.loses = loses;
    }

    public void setWins(int wins) {
        this.wins = wins;
    }
}
