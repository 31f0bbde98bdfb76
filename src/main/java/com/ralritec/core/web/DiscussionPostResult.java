package com.ralritec.core.web;

import com.ralritec.core.models.Post;

import java.util.List;

/**
 * A discussion post, a tag list (suggestions) or a count, depending on the action.
 */
public class DiscussionPostResult extends ServiceResult {
    private Post post;
    private List<String> tags;
    private int count;

    public Post getPost() {
        return post;
    }

    public List<String> getTags() {
        return tags;
    }

    public int getCount() {
        return count;
    }
}
