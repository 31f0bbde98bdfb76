package com.ralritec.core.models;

import java.util.Date;

/**
 * A course on a user's profile: the XP earned in it, progress as a fraction from 0 to 1, when it
 * was started and when progress was last made.
 */
public class UserCourse implements CourseBase {
    private int id;
    private String name;
    private int xp;
    private float progress;
    private Date startDate;
    private Date lastProgressDate;

    /**
     * A freshly enrolled course: id and name from the given course, no XP or progress, started
     * now and with no progress date yet.
     */
    public static UserCourse from(CourseBase course) {
        UserCourse userCourse = new UserCourse();
        userCourse.id = course.getId();
        userCourse.name = course.getName();
        userCourse.startDate = new Date();
        return userCourse;
    }

    @Override
    public int getId() {
        return id;
    }

    public Date getLastProgressDate() {
        return lastProgressDate;
    }

    @Override
    public String getName() {
        return name;
    }

    public float getProgress() {
        return progress;
    }

    public Date getStartDate() {
        return startDate;
    }

    public int getXp() {
        return xp;
    }

    public void setLastProgressDate(Date lastProgressDate) {
        this.lastProgressDate = lastProgressDate;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }
}
