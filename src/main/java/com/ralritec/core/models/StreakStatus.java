package com.ralritec.core.models;

/**
 * The daily streak message: a title and text to show, the XP earned and the streak against its
 * maximum.
 */
public class StreakStatus {
    private String title;
    private String message;
    private int xp;
    private int streak;
    private int streakMax;

    public String getMessage() {
        return message;
    }

    public int getStreak() {
        return streak;
    }

    public int getStreakMax() {
        return streakMax;
    }

    public String getTitle() {
        return title;
    }

    public int getXp() {
        return xp;
    }
}
