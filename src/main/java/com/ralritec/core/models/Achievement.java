/*
 * Holds one badge's display data and lock state as plain fields, read and written through getters
 * and setters that do no checks. Unlocking takes two separate calls, setUnlocked and
 * setUnlockDate. Nothing here ties the two together, so a caller that changes one must keep the
 * other in step itself.
 */
package com.ralritec.core.models;

import java.util.Date;

/**
 * A badge. color is a "#RRGGBB" string for Color.parseColor; unlockDate stays null while the
 * badge is locked.
 */
public class Achievement {
    private int id;
    private String title;
    private String description;
    private String icon;
    private String color;
    /**
     * Stored and returned as given, with no range enforced.
     */
    private int points;
    private boolean isUnlocked;
    private Date unlockDate;

    public String getColor() {
        return color;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }

    public int getPoints() {
        return points;
    }

    public String getTitle() {
        return title;
    }

    public Date getUnlockDate() {
        return unlockDate;
    }

    public boolean isUnlocked() {
        return isUnlocked;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUnlockDate(Date unlockDate) {
        this.unlockDate = unlockDate;
    }

    /**
     * Only the flag changes: unlockDate keeps its old value, so relocking does not clear the date.
     */
    public void setUnlocked(boolean unlocked) {
        isUnlocked = unlocked;
    }
}
