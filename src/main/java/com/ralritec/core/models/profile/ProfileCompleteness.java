/*
 * Read-only view of a profile's completeness: a percentage, a level string and a list of per-item
 * entries.
 */
package com.ralritec.core.models.profile;

import java.util.List;

public class ProfileCompleteness {

    private int percentage;
    private String level;
    private List<ProfileCompletenessItem> items;

    public List<ProfileCompletenessItem> getItems() {
        return items;
    }

    public String getLevel() {
        return level;
    }

    public int getPercentage() {
        return percentage;
    }
}
