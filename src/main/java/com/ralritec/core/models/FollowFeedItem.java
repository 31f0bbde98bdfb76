package com.ralritec.core.models;

import java.util.List;

/**
 * A feed card suggesting users to follow.
 */
public class FollowFeedItem extends FeedItem {
    private List<Profile> users;

    public List<Profile> getUsers() {
        return users;
    }

    public void setUsers(List<Profile> users) {
        this.users = users;
    }
}
