/*
 * The feed field is a list of Contest objects; getFeed returns that list itself, or null if unset.
 */
package com.ralritec.core.web;

import com.ralritec.core.models.challenge.Contest;

import java.util.List;

/**
 * The user's challenges (contests).
 */
public class GetFeedResult extends ServiceResult {
    private List<Contest> feed;

    public List<Contest> getFeed() {
        return feed;
    }
}
