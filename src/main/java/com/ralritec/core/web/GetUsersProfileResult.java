package com.ralritec.core.web;

import com.ralritec.core.models.Profile;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of user profiles (followers, search results, suggestions...). Screens also fill one
 * themselves from other answers, copying users and error over.
 */
public class GetUsersProfileResult extends ServiceResult {
    private ArrayList<Profile> users;

    public ArrayList<Profile> getUsers() {
        return users;
    }

    /**
     * An ArrayList is kept as it is, so callers may fill it afterwards; other lists are copied.
     */
    public void setUsers(List<Profile> users) {
        if (users == null || users instanceof ArrayList) {
            this.users = (ArrayList<Profile>) users;
        } else {
            this.users = new ArrayList<>(users);
        }
    }
}
