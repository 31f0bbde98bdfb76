/*
 * Extends User with profile-page data: public lists of skills, badges and contest stats and
 * history, plus ranks, private counters and follow and block flags. Most accessors return a field
 * directly. getBadgeCount lazily counts unlocked badges and caches the result. getSkill searches
 * the skill list by id.
 */
package com.ralritec.core.models;

import com.ralritec.core.models.challenge.ContestStats;

import java.util.List;

public class Profile extends User {
    public List<CourseInfo> challengeSkills;
    public List<ContestStats> contestStats;
    public List<ContestHistory> contestHistory;
    public SkillRanks skillRanks;
    public UserRank rank;
    public List<UserCourse> skills;
    public List<Achievement> badges;
    /**
     * Boxed so that null means "not yet counted". getBadgeCount fills it on its first call.
     */
    public Integer badgeCount;

    private boolean isFollowing;
    private boolean isBlocked;
    private int posts;
    private int followers;
    private int following;
    private int codes;
    private String countryCode;

    public int getBadgeCount() {
        // The count is computed once. Later changes to badges are not reflected unless badgeCount
        // is set back to null. Example: three badges with two unlocked give 2, and every later
        // call returns that cached 2.
        if (badgeCount == null) {
            badgeCount = 0;
            // A null badge list yields 0 rather than an exception, and that 0 is cached as well.
            if (badges != null) {
                for (Achievement achievement : badges) {
                    // Each list element must be non-null, since isUnlocked is called on it.
                    if (achievement.isUnlocked()) badgeCount++;
                }
            }
        }
        return badgeCount;
    }

    public List<Achievement> getBadges() {
        return badges;
    }

    public List<CourseInfo> getChallengeSkills() {
        return challengeSkills;
    }

    public int getCodes() {
        return codes;
    }

    public List<ContestHistory> getContestHistory() {
        return contestHistory;
    }

    public List<ContestStats> getContestStats() {
        return contestStats;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public int getFollowers() {
        return followers;
    }

    public int getFollowing() {
        return following;
    }

    public int getPosts() {
        return posts;
    }

    public UserRank getRank() {
        return rank;
    }

    /**
     * Linear scan that returns the first skill with a matching id, or null when skills is null or
     * has no match.
     */
    public UserCourse getSkill(int id) {
        if (skills != null) {
            for (UserCourse skill : skills) {
                if (skill.getId() == id) return skill;
            }
        }
        return null;
    }

    public SkillRanks getSkillRanks() {
        return skillRanks;
    }

    public List<UserCourse> getSkills() {
        return skills;
    }

    public boolean isBlocked() {
        return isBlocked;
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public void setBlocked(boolean blocked) {
        isBlocked = blocked;
    }

    public void setCodes(int codes) {
        this.codes = codes;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setFollowers(int followers) {
        this.followers = followers;
    }

    public void setFollowing(int following) {
        this.following = following;
    }

    /**
     * setFollowing sets the count of followed users, while this method sets the flag for whether
     * the profile is followed.
     */
    public void setIsFollowing(boolean isFollowing) {
        this.isFollowing = isFollowing;
    }

    public void setPosts(int posts) {
        this.posts = posts;
    }

    public void setSkills(List<UserCourse> skills) {
        this.skills = skills;
    }
}
