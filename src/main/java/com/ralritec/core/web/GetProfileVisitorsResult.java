/*
 * Holds visitor profiles as VisitorProfile objects; getUsers returns the stored list itself, or
 * null if it was never filled.
 */
package com.ralritec.core.web;

import com.ralritec.core.models.VisitorProfile;

import java.util.List;

/**
 * Users who visited the profile.
 */
public class GetProfileVisitorsResult extends ServiceResult {
    private List<VisitorProfile> users;

    public List<VisitorProfile> getUsers() {
        return users;
    }
}
