/*
 * Wraps one Profile object; getProfile returns it as stored, or null when unset.
 */
package com.ralritec.core.web;

import com.ralritec.core.models.Profile;

/**
 * A user's profile.
 */
public class ProfileResult extends ServiceResult {
    private Profile profile;

    public Profile getProfile() {
        return profile;
    }
}
