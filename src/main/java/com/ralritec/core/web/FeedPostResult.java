package com.ralritec.core.web;

import com.ralritec.core.models.FeedItem;

/**
 * The feed item of a newly created user post.
 */
public class FeedPostResult extends ServiceResult {
    private FeedItem post;

    public FeedItem getPost() {
        return post;
    }
}
