/*
 * Holds per-course win, loss and draw counts plus separate total wins and losses. It has no
 * setters, so each count stays at its default of 0 unless it is filled some other way.
 */
package com.ralritec.core.models.challenge;

@SuppressWarnings("unused")
public class ContestStats {
    private int courseId;
    private int wins;
    private int loses;
    private int draws;
    private int totalWins;
    private int totalLoses;

    public int getCourseId() {
        return courseId;
    }

    public int getDraws() {
        return draws;
    }

    public int getLoses() {
        return loses;
    }

    public int getTotalLoses() {
        return totalLoses;
    }

    public int getTotalWins() {
        return totalWins;
    }

    public int getWins() {
        return wins;
    }
}
