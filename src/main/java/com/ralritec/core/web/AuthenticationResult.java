package com.ralritec.core.web;

import com.ralritec.core.models.User;

/**
 * Answer of Authenticate, Login, Register, social logins and ChangeEmail: the session the
 * WebService adopts and the signed-in user (null for an anonymous session).
 */
public class AuthenticationResult extends ServiceResult {
    private String sessionId;
    private User user;

    public String getSessionId() {
        return sessionId;
    }

    public User getUser() {
        return user;
    }
}
