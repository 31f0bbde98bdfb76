/*
 * Holds one post as a mutable bean: author, vote, answer, view, tag and edit data sit beside
 * fields that the methods here only store and return, such as index, row index, ordering,
 * validation error, edit mode and alignment. It implements IUserItem, Votable and Item, so code
 * that works through those types reads and writes the author, level, access and vote fields
 * through the overridden accessors. Two values are derived rather than stored. getStableId falls
 * back to the id until a stable id is set, and isComment is decided by a nonzero parent id.
 */
package com.ralritec.core.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Post implements IUserItem, Votable, Item {
    /**
     * Alignment codes: zero means none, and the two negative values mark top and bottom. An unset
     * alignment field is 0, so a new post starts at ALIGNMENT_NONE.
     */
    public static final int ALIGNMENT_NONE = 0;
    public static final int ALIGNMENT_TOP = -1;
    public static final int ALIGNMENT_BOTTOM = -2;

    private int id;
    private Date date;
    private int userId;
    private String userName;
    private int courseId;
    private int vote;
    private int votes;
    private int answers;
    private int viewCount;
    private String title;
    /**
     * Starts as an empty list, so getTags is non-null until setTags stores another reference,
     * which may be null.
     */
    private List<String> tags = new ArrayList<>();
    private int parentId;
    private boolean isAccepted;
    private String message;
    /**
     * Boxed so that a missing modifier can be null, while the int ids default to 0.
     */
    private Integer modifyUserId;
    private Date modifyDate;
    private String modifyUserName;
    private int level;
    private int accessLevel;

    private int index;
    private int rowIndex;
    private int ordering;
    private String validationError;
    private boolean inEditMode;
    private boolean isFollowing;
    private boolean isCurrentUser;
    /**
     * -1 is the "not set" marker, and while it holds, getStableId reports the post id instead.
     */
    private int stableId = -1;
    private int alignment;
    private String editMessage;
    private int xp;
    private String avatarUrl;
    private String badge;

    @Override
    public int getAccessLevel() {
        return accessLevel;
    }

    public int getAlignment() {
        return alignment;
    }

    public int getAnswers() {
        return answers;
    }

    @Override
    public String getAvatarUrl() {
        return avatarUrl;
    }

    @Override
    public String getBadge() {
        return badge;
    }

    public int getCourseId() {
        return courseId;
    }

    public Date getDate() {
        return date;
    }

    public String getEditMessage() {
        return editMessage;
    }

    @Override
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

    public Date getModifyDate() {
        return modifyDate;
    }

    public Integer getModifyUserId() {
        return modifyUserId;
    }

    public String getModifyUserName() {
        return modifyUserName;
    }

    public int getOrdering() {
        return ordering;
    }

    public int getParentId() {
        return parentId;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    /**
     * Example: a post with id 42 and no stable id gives 42, and after setStableId(7) it gives 7.
     * Setting -1 again makes it follow the id.
     */
    public int getStableId() {
        return stableId == -1 ? getId() : stableId;
    }

    /**
     * Returns the stored list itself, so callers that add or remove tags change this post's tags
     * in place.
     */
    public List<String> getTags() {
        return tags;
    }

    public String getTitle() {
        return title;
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

    public boolean isAccepted() {
        return isAccepted;
    }

    /**
     * A parent id of 0 means no parent, so any other value, including a negative one, counts as a
     * comment.
     */
    public boolean isComment() {
        return getParentId() != 0;
    }

    public boolean isCurrentUser() {
        return isCurrentUser;
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public boolean isInEditMode() {
        return inEditMode;
    }

    public void setAccepted(boolean isAccepted) {
        this.isAccepted = isAccepted;
    }

    @Override
    public void setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void setAnswers(int answers) {
        this.answers = answers;
    }

    @Override
    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    @Override
    public void setBadge(String badge) {
        this.badge = badge;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public void setCurrentUser(boolean isCurrentUser) {
        this.isCurrentUser = isCurrentUser;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setEditMessage(String editMessage) {
        this.editMessage = editMessage;
    }

    public void setFollowing(boolean isFollowing) {
        this.isFollowing = isFollowing;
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

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public void setModifyUserId(Integer modifyUserId) {
        this.modifyUserId = modifyUserId;
    }

    public void setModifyUserName(String modifyUserName) {
        this.modifyUserName = modifyUserName;
    }

    public void setOrdering(int ordering) {
        this.ordering = ordering;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public void setStableId(int stableId) {
        this.stableId = stableId;
    }

    /**
     * Keeps the caller's list reference without copying it, so later changes to that list show
     * through getTags.
     */
    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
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
