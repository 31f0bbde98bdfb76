/*
 * Data holder for a code item: its source text in three parts, author details, dates, counters and
 * vote state. It has no logic beyond getters and setters. Methods marked @Override satisfy
 * IUserItem, Item or Votable, and the rest belong only to this class, including setId and the
 * setters for name, dates and code text.
 */
package com.ralritec.core.models;

import java.util.Date;

public class Code implements IUserItem, Item, Votable {

    private int accessLevel;
    private String avatarUrl;
    private String badge;
    private int comments;
    /**
     * cssCode, jsCode and sourceCode are kept as separate strings; nothing here combines them.
     */
    private String cssCode;
    private String jsCode;
    private String sourceCode;
    /**
     * Dates are stored and returned as the same Date objects, so changing a returned Date changes
     * this item.
     */
    private Date createdDate;
    private Date modifiedDate;
    private int id;
    /**
     * Stays false until setCurrentUser is called; nothing here derives it from userId.
     */
    private boolean isCurrentUser;
    private int level;
    private String language;
    private String name;
    private String userName;
    /**
     * isPublic and publicId are set independently; neither setter touches the other field.
     */
    private boolean isPublic;
    private String publicId;
    private int rowIndex;
    private int userId;
    private int viewCount;
    /**
     * vote and votes are independent fields; setting one never changes the other.
     */
    private int vote;
    private int votes;
    private int xp;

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

    public int getComments() {
        return comments;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public String getCssCode() {
        return cssCode;
    }

    @Override
    public int getId() {
        return id;
    }

    public String getJsCode() {
        return jsCode;
    }

    public String getLanguage() {
        return language;
    }

    @Override
    public int getLevel() {
        return level;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public String getName() {
        return name;
    }

    public String getPublicId() {
        return publicId;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String getSourceCode() {
        return sourceCode;
    }

    @Override
    public int getUserId() {
        return userId;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    public int getViewCount() {
        return viewCount;
    }

    @Override
    public int getVote() {
        return vote;
    }

    @Override
    public int getVotes() {
        return votes;
    }

    @Override
    public int getXp() {
        return xp;
    }

    public boolean isCurrentUser() {
        return isCurrentUser;
    }

    public boolean isPublic() {
        return isPublic;
    }

    @Override
    public void setAccessLevel(int value) {
        accessLevel = value;
    }

    @Override
    public void setAvatarUrl(String value) {
        avatarUrl = value;
    }

    @Override
    public void setBadge(String value) {
        badge = value;
    }

    public void setComments(int value) {
        comments = value;
    }

    public void setCreatedDate(Date value) {
        createdDate = value;
    }

    public void setCssCode(String value) {
        cssCode = value;
    }

    public void setCurrentUser(boolean value) {
        isCurrentUser = value;
    }

    public void setId(int value) {
        id = value;
    }

    public void setJsCode(String value) {
        jsCode = value;
    }

    public void setLanguage(String value) {
        language = value;
    }

    @Override
    public void setLevel(int value) {
        level = value;
    }

    public void setModifiedDate(Date value) {
        modifiedDate = value;
    }

    public void setName(String value) {
        name = value;
    }

    public void setPublic(boolean value) {
        isPublic = value;
    }

    public void setPublicId(String value) {
        publicId = value;
    }

    public void setRowIndex(int value) {
        rowIndex = value;
    }

    public void setSourceCode(String value) {
        sourceCode = value;
    }

    @Override
    public void setUserId(int value) {
        userId = value;
    }

    @Override
    public void setUserName(String value) {
        userName = value;
    }

    public void setViewCount(int value) {
        viewCount = value;
    }

    @Override
    public void setVote(int value) {
        vote = value;
    }

    @Override
    public void setVotes(int value) {
        votes = value;
    }

    @Override
    public void setXp(int value) {
        xp = value;
    }
}
