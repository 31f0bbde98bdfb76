package com.ralritec.core.web;

/**
 * A session the server opened for another app of ours, for the same user.
 */
public class ExternalAuthenticationResult extends ServiceResult {
    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }
}
