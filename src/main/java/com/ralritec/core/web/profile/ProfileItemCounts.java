/*
 * Holds eight int counts for Gson to fill when WebService parses a result. There are no setters,
 * and any count the JSON leaves out stays 0.
 */
package com.ralritec.core.web.profile;

/**
 * How many items of each kind a profile has, shown on the profile's tabs.
 */
public class ProfileItemCounts {
    /**
     * Gson matches these fields to JSON keys through WebService's naming strategy, so renaming a
     * field changes the key it reads.
     */
    private int codes;
    private int posts;
    private int solutions;
    private int questions;
    private int answers;
    private int courses;
    private int comments;
    private int lessons;

    public int getCodes() {
        return codes;
    }

    public int getPosts() {
        return posts;
    }

    public int getSolutions() {
        return solutions;
    }

    public int getQuestions() {
        return questions;
    }

    public int getAnswers() {
        return answers;
    }

    public int getCourses() {
        return courses;
    }

    public int getComments() {
        return comments;
    }

    public int getLessons() {
        return lessons;
    }
}
