package com.ralritec.core.web;

import com.ralritec.core.models.UserLesson;

import java.util.List;

/**
 * A user lesson, a page of them, or whether a lesson is bookmarked.
 */
public class GetUserLessonResult extends ServiceResult {
    private UserLesson lesson;
    private List<UserLesson> lessons;
    private boolean bookmarked;

    public UserLesson getLesson() {
        return lesson;
    }

    public List<UserLesson> getLessons() {
        return lessons;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }
}
