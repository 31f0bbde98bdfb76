package com.ralritec.core.models;

/**
 * Day streak counters shown on the dashboard: the current streak, the longest one and the total
 * number of streak days.
 */
public class Streak {
    private int streak;
    private int streakMax;
    private int totalStreak;

    public int getStreak() {
        return streak;
    }

    public int getStreakMax() {
        return streakMax;
    }

    public int getTotalStreak() {
        return totalStreak;
    }

    public void setStreak(int streak) {
        this.streak = streak;
    }

    public void setStreakMax(int streakMax) {
        this.streakMax = streakMax;
    }

    public void setTotalStreak(int totalStreak) {
        this.totalStreak = totalStreak;
    }
}
