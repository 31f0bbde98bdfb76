package com.ralritec.core.web;

/**
 * Bearer token of the REST services (messenger and the v2 APIs).
 */
public class AuthResult extends ServiceResult {
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
