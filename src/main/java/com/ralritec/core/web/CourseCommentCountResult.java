package com.ralritec.core.web;

import java.util.Map;

/**
 * Comment counts of a course's lessons, by lesson id.
 */
public class CourseCommentCountResult extends ServiceResult {
    private Map<Integer, Integer> courseCommentCount;

    public Map<Integer, Integer> getCourseCommentCount() {
        return courseCommentCount;
    }
}
