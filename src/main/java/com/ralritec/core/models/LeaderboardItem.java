/*
 * One row of a leaderboard. It implements IUserItem, where the user name maps onto the name field,
 * and adds rank, score, number and rangeXp. rank and score have setters, but number and rangeXp
 * have only getters and keep 0 unless filled by other means.
 */
package com.ralritec.core.models;

public class LeaderboardItem implements IUserItem {
    private int userId;
    private int rank;
    private String name;
    private String avatarUrl;
    private int xp;
    private int rangeXp;
    private int level;
    private int accessLevel;
    private String badge;
    private int score;
    private int number;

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

    @Override
    public int getLevel() {
        return level;
    }

    public int getNumber() {
        return number;
    }

    public int getRangeXp() {
        return rangeXp;
    }

    public int getRank() {
        return rank;
    }

    public int getScore() {
        return score;
    }

    @Override
    public int getUserId() {
        return userId;
    }

    /**
     * The interface's user name is stored in the name field, so getUserName and setUserName both
     * work on name.
     */
    @Override
    public String getUserName() {
        return name;
    }

    @Override
    public int getXp() {
        return xp;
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

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setScore(int score) {
        this.score = score;
    }

    @Override
    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public void setUserName(String userName) {
        this.name = userName;
    }

    @Override
    public void setXp(int xp) {
        this.xp = xp;
    }
}
