package com.ralritec.core.web;

import com.ralritec.core.models.UserPost;

/**
 * A user post, or a count (e.g. its comments).
 */
public class UserPostResult extends ServiceResult {
    private UserPost post;
    private int count;

    public UserPost getPost() {
        return post;
    }

    public int getCount() {
        return count;
    }
}
