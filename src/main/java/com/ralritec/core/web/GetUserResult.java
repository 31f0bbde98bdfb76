/*
 * Wraps one User object; getUser returns null when none was filled.
 */
package com.ralritec.core.web;

import com.ralritec.core.models.User;

/**
 * A user.
 */
public class GetUserResult extends ServiceResult {
    private User user;

    public User getUser() {
        return user;
    }
}
