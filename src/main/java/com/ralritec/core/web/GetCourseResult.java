package com.ralritec.core.web;

import com.ralritec.core.models.Course;

/**
 * A course. The server leaves the course out when the version the client sent is current.
 */
public class GetCourseResult extends ServiceResult {
    private Course course;

    public Course getCourse() {
        return course;
    }

    public boolean isUpdated() {
        return isSuccessful() && course != null;
    }
}
