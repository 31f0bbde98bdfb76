/*
 * Carries the author, vote, parent, message and edit state of a post-like item as a mutable bean.
 * It holds a subset of Post's fields and has no tags, ordering, alignment or stable id. It
 * implements IUserItem and Votable, and the accessors marked as overrides serve those interfaces.
 * Every method reads or writes exactly one field, with no range or null checks.
 */
package com.ralritec.core.models;

import java.util.Date;

public class PostBase implements IUserItem, Votable {
    private int id;
    /**
     * Date is mutable and is stored as given, so a caller holding the same Date object shares any
     * changes to it.
     */
    private Date date;
    private int userId;
    private String userName;
    /**
     * vote and votes are separate ints, and no method here derives one from the other.
     */
    private int vote;
    private int votes;
    /**
     * Unlike Post, nothing here turns a nonzero parent id into a comment flag.
     */
    private int parentId;
    private String message;
    private int level;
    private int accessLevel;
    private int index;
    private String validationError;
    private boolean inEditMode;
    private String editMessage;
    private int xp;
    private String avatarUrl;
    private String badge;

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

    public Date getDate() {
        return date;
    }

    public String getEditMessage() {
        return editMessage;
    }

    public int getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public int getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public int getParentId() {
        return parentId;
    }

    @Override
    public int getUserId() {
        return userId;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    public String getValidationError() {
        return validationError;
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

    public boolean isInEditMode() {
        return inEditMode;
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

    public void setDate(Date date) {
        this.date = date;
    }

    public void setEditMessage(String editMessage) {
        this.editMessage = editMessage;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setInEditMode(boolean inEditMode) {
        this.inEditMode = inEditMode;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    @Override
    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setValidationError(String validationError) {
        this.validationError = validationError;
    }

    @Override
    public void setVote(int vote) {
        this.vote = vote;
    }

    @Override
    public void setVotes(int votes) {
        this.votes = votes;
    }

    @Override
    public void setXp(int xp) {
        this.xp = xp;
    }
}
