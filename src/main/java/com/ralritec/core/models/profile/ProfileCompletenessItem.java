/*
 * Describes one profile completeness entry with a name, display name, description, link and
 * completion flag, and declares four name constants alongside it.
 */
package com.ralritec.core.models.profile;

public class ProfileCompletenessItem {

    public static final String NAME_BACKGROUND = "background";
    public static final String NAME_BIO = "bio";
    public static final String NAME_PROJECTS = "projects";
    public static final String NAME_SKILLS = "skills";

    private String name;
    private boolean isComplete;
    private String displayName;
    private String description;
    private String link;

    public String getDescription() {
        return description;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLink() {
        return link;
    }

    public String getName() {
        return name;
    }

    public boolean isComplete() {
        return isComplete;
    }

    /**
     * The completion flag is the only field with a setter, so it can change after creation while
     * the text fields cannot be set from here.
     */
    public void setComplete(boolean complete) {
        isComplete = complete;
    }
}
