/*
 * Holds one profile highlights entry as a feed item: the profile, its skills, one work experience
 * and one education record, certificate and project counts, completeness data and a list of
 * badges.
 */
package com.ralritec.core.models.profile;

import com.ralritec.core.models.Achievement;
import com.ralritec.core.models.FeedItem;
import com.ralritec.core.models.Profile;
import com.ralritec.core.models.Skill;

import java.util.List;

public class Highlights extends FeedItem {

    private Profile profile;
    private List<Skill> skills;
    private WorkExperience experience;
    private Education education;
    private int certificateCount;
    private ProfileCompleteness completeness;
    private int projectCount;
    private List<Achievement> badges;

    /**
     * Getters return the stored references, so a caller changing a returned list changes this
     * object's list.
     */
    public List<Achievement> getBadges() {
        return badges;
    }

    public int getCertificateCount() {
        return certificateCount;
    }

    public ProfileCompleteness getCompleteness() {
        return completeness;
    }

    public Education getEducation() {
        return education;
    }

    public WorkExperience getExperience() {
        return experience;
    }

    public Profile getProfile() {
        return profile;
    }

    public int getProjectCount() {
        return projectCount;
    }

    public List<Skill> getSkills() {
        return skills;
    }

    /**
     * Profile and skills are the only fields this class lets callers replace.
     */
    public void setProfile(Profile p) {
        this.profile = p;
    }

    public void setSkills(List<Skill> skills) {
        this.skills = skills;
    }
}
