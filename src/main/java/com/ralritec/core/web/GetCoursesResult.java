/*
 * Bundles two independent lists from one answer, the course catalog entries and the level table;
 * either getter returns null if that part was not filled.
 */
package com.ralritec.core.web;

import com.ralritec.core.models.CourseInfo;
import com.ralritec.core.models.Level;

import java.util.List;

/**
 * The course catalog and the XP levels.
 */
public class GetCoursesResult extends ServiceResult {
    private List<CourseInfo> courses;
    private List<Level> levels;

    public List<CourseInfo> getCourses() {
        return courses;
    }

    public List<Level> getLevels() {
        return levels;
    }
}
