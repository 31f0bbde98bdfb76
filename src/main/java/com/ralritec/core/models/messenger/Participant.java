/*
 * Holds one conversation member as a plain mutable object that can be filled from a User with
 * fromUser, read and written through the IUserItem accessors, and turned into a Profile with
 * toProfile. The status and last seen message id belong to the conversation rather than the user,
 * so neither conversion touches them. isActive and isBlocked only compare the stored int with the
 * constants below.
 */
package com.ralritec.core.models.messenger;

import com.ralritec.core.models.IUserItem;
import com.ralritec.core.models.Profile;
import com.ralritec.core.models.User;

/**
 * A member of a conversation: the user's public details, the id of the last message they have
 * seen, and their status in the conversation (0 active, 1 invited and not yet accepted, 2
 * blocked).
 */
public class Participant implements IUserItem {
    /**
     * Package-private codes for status. A new participant, including one built by fromUser, starts
     * with status 0, so it counts as active until setStatus changes it.
     */
    static final int STATUS_ACTIVE = 0;
    static final int STATUS_PENDING = 1;
    static final int STATUS_BLOCKED = 2;

    private int userId;
    private String userName;
    private String avatarUrl;
    private String badge;
    private int level;
    private int xp;
    private int accessLevel;
    private String lastSeenMessageId;
    private int status;

    /**
     * Copies id, name, avatar, badge, level, xp and access level from the user. lastSeenMessageId
     * stays null and status stays 0 (active). A null user throws NullPointerException at the first
     * getter call.
     */
    public static Participant fromUser(User user) {
        Participant participant = new Participant();
        participant.userId = user.getId();
        participant.userName = user.getName();
        participant.avatarUrl = user.getAvatarUrl();
        participant.badge = user.getBadge();
        participant.level = user.getLevel();
        participant.xp = user.getXp();
        participant.accessLevel = user.getAccessLevel();
        return participant;
    }

    /**
     * A profile with this participant's public details.
     */
    public Profile toProfile() {
        // Carries six fields into a new Profile: id, name, avatar, badge, level and xp. Access
        // level, status and last seen message id are not passed on, so they stay as the new
        // Profile has them.
        Profile profile = new Profile();
        profile.setId(userId);
        profile.setName(userName);
        profile.setAvatarUrl(avatarUrl);
        profile.setBadge(badge);
        profile.setLevel(level);
        profile.setXp(xp);
        return profile;
    }

    @Override
    public int getAccessLevel() {
        return accessLevel;
    }

    @Override
    public String getAvatarUrl() {
        return avatarUrl;
    }

    @Override
    public String getBadge() {
        return badge;
    }

    public String getLastSeenMessageId() {
        return lastSeenMessageId;
    }

    @Override
    public int getLevel() {
        return level;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public int getUserId() {
        return userId;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public int getXp() {
        return xp;
    }

    public boolean isActive() {
        return status == STATUS_ACTIVE;
    }

    public boolean isBlocked() {
        return status == STATUS_BLOCKED;
    }

    @Override
    public void setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
    }

    @Override
    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    @Override
    public void setBadge(String badge) {
        this.badge = badge;
    }

    public void setLastSeenMessageId(String lastSeenMessageId) {
        this.lastSeenMessageId = lastSeenMessageId;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public void setXp(int xp) {
        this.xp = xp;
    }
}
