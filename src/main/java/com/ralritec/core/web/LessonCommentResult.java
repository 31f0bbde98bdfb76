/*
 * Holds a single comment or a list of them; the two fields are independent, and each getter
 * returns null when its field was not filled.
 */
package com.ralritec.core.web;

import com.ralritec.core.models.LessonComment;

import java.util.List;

/**
 * A comment, or a page of comments.
 */
public class LessonCommentResult extends ServiceResult {
    private LessonComment comment;
    private List<LessonComment> comments;

    public LessonComment getComment() {
        return comment;
    }

    public List<LessonComment> getComments() {
        return comments;
    }
}
