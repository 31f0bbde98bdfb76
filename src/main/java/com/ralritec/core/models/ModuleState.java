/*
 * Holds one module's progress as plain ints set one by one, with no checks. Nothing here keeps the
 * completed counts at or below their totals, or ties state to them.
 */
package com.ralritec.core.models;

/**
 * Progress of one module: state 0 is locked, 1 completed and 2 in progress. Lessons and items
 * (lessons plus their quizzes) are counted separately.
 */
public class ModuleState {
    private int state;
    private int completedLessons;
    private int totalLessons;
    /**
     * Items include lessons, so in consistent data totalItems is at least totalLessons and
     * completedItems at least completedLessons.
     */
    private int completedItems;
    private int totalItems;

    public int getCompletedItems() {
        return completedItems;
    }

    public int getCompletedLessons() {
        return completedLessons;
    }

    /**
     * Returns the raw code; values outside 0 to 2 are not rejected.
     */
    public int getState() {
        return state;
    }

    public int getTotalItems() {
        return totalItems;
    }

    public int getTotalLessons() {
        return totalLessons;
    }

    public void setCompletedItems(int completedItems) {
        this.completedItems = completedItems;
    }

    public void setCompletedLessons(int completedLessons) {
        this.completedLessons = completedLessons;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTotalItems(int totalItems) {
        this.totalItems = totalItems;
    }

    public void setTotalLessons(int totalLessons) {
        this.totalLessons = totalLessons;
    }
}
