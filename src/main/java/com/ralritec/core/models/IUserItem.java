/*
 * Shared accessor contract for user-facing entries: id, name, avatar, badge, level, xp and access
 * level, each with a getter and a setter.
 */
package com.ralritec.core.models;

public interface IUserItem {
    int getAccessLevel();

    String getAvatarUrl();

    String getBadge();

    int getLevel();

    int getUserId();

    String getUserName();

    int getXp();

    void setAccessLevel(int accessLevel);

    void setAvatarUrl(String avatarUrl);

    void setBadge(String badge);

    void setLevel(int level);

    void setUserId(int userId);

    void setUserName(String userName);

    void setXp(int xp);
}
