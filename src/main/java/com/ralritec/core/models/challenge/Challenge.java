package com.ralritec.core.models.challenge;

import com.ralritec.core.models.Quiz;

import java.util.Date;

/**
 * A quiz played as a challenge round or as the daily quiz. It carries the course it comes from,
 * its difficulty level (added to the round's time limit) and who submitted it, in what language
 * and when.
 */
public class Challenge extends Quiz {
    private int userId;
    private int level;
    private Date date;
    private int status;
    private String language;
    private String name;
    private int courseId;

    public int getCourseId() {
        return courseId;
    }

    public Date getDate() {
        return date;
    }

    public String getLanguage() {
        return language;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public int getUserId() {
        return userId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
