package com.ralritec.core.web;

import com.ralritec.core.models.Post;

import java.util.ArrayList;

/**
 * A page of discussion posts (questions or the answers of a thread).
 */
public class SearchDiscussionResult extends ServiceResult {
    private ArrayList<Post> posts;

    public ArrayList<Post> getPosts() {
        return posts;
    }
}
