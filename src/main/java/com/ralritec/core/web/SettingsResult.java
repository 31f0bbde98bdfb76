/*
 * Wraps one UserSettings object; getSettings returns it as stored, or null when the answer carried
 * none.
 */
package com.ralritec.core.web;

import com.ralritec.core.models.UserSettings;

/**
 * The user's settings.
 */
public class SettingsResult extends ServiceResult {
    private UserSettings settings;

    public UserSettings getSettings() {
        return settings;
    }
}
