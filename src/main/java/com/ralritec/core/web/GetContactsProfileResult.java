/*
 * Carries the matched contact profiles; getUsers returns the stored ArrayList itself, so changes a
 * caller makes show up in this result.
 */
package com.ralritec.core.web;

import com.ralritec.core.models.ContactProfile;

import java.util.ArrayList;

/**
 * Users found among the device's contacts.
 */
public class GetContactsProfileResult extends ServiceResult {
    private ArrayList<ContactProfile> users;

    public ArrayList<ContactProfile> getUsers() {
        return users;
    }
}
