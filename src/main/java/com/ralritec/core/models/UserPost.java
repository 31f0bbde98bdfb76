/*
 * Holds one user post as a mutable bean. It carries author details, message text, an optional
 * image, video-story links, vote and comment counts, view state and editing state. Each field is
 * reached only through a matching getter and setter that neither checks nor derives anything. The
 * vote and votes fields back the four methods Votable requires, so code written against Votable
 * can read and change this post's counts. toString joins every field into one line of text.
 */
package com.ralritec.core.models;

import java.util.Date;

@SuppressWarnings("unused")
public class UserPost implements IUserItem, Votable {
    private int id;
    private int userId;
    private String message;
    private String imageUrl;
    /**
     * The getter and setter pass this same Date reference in and out without copying it, so a
     * caller that mutates the returned Date changes this post's date.
     */
    private Date date;
    private String userName;
    private String avatarUrl;
    private String badge;
    /**
     * Read and written through getVotes and setVotes, which Votable declares; it is stored
     * independently of vote, and no method here keeps the two in step.
     */
    private int votes;
    private int vote;
    private int comments;
    private String videoStoryScreenUrl;
    private String videoStoryCameraUrl;
    private String videoStoryId;
    /**
     * The field is named isSeen, so its accessors are isSeen() and setSeen(boolean) rather than a
     * getter/setter pair named after the field.
     */
    private boolean isSeen;
    private int viewCount;
    /**
     * Printed by toString through PostBackground's own toString, or as null when unset.
     */
    private PostBackground background;
    private int ordering;
    /**
     * Plain state with no logic here: setting validationError or inEditMode does not touch the
     * other or any other field.
     */
    private boolean inEditMode;
    private String validationError;

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public PostBackground getBackground() {
        return background;
    }

    public String getBadge() {
        return badge;
    }

    public int getComments() {
        return comments;
    }

    public Date getDate() {
        return date;
    }

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getMessage() {
        return message;
    }

    public int getOrdering() {
        return ordering;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getValidationError() {
        return validationError;
    }

    public String getVideoStoryCameraUrl() {
        return videoStoryCameraUrl;
    }

    public String getVideoStoryId() {
        return videoStoryId;
    }

    public String getVideoStoryScreenUrl() {
        return videoStoryScreenUrl;
    }

    public int getViewCount() {
        return viewCount;
    }

    public int getVote() {
        return vote;
    }

    public int getVotes() {
        return votes;
    }

    public boolean isInEditMode() {
        return inEditMode;
    }

    public boolean isSeen() {
        return isSeen;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setBackground(PostBackground background) {
        this.background = background;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setInEditMode(boolean inEditMode) {
        this.inEditMode = inEditMode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOrdering(int ordering) {
        this.ordering = ordering;
    }

    public void setSeen(boolean seen) {
        isSeen = seen;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setValidationError(String validationError) {
        this.validationError = validationError;
    }

    public void setVideoStoryCameraUrl(String videoStoryCameraUrl) {
        this.videoStoryCameraUrl = videoStoryCameraUrl;
    }

    public void setVideoStoryId(String videoStoryId) {
        this.videoStoryId = videoStoryId;
    }

    public void setVideoStoryScreenUrl(String videoStoryScreenUrl) {
        this.videoStoryScreenUrl = videoStoryScreenUrl;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public void setVote(int vote) {
        this.vote = vote;
    }

    public void setVotes(int votes) {
        this.votes = votes;
    }

    @Override
    public String toString() {
        // Uses string concatenation, so a null field prints as the word null instead of throwing.
        // Unlike the other booleans, isSeen is wrapped in single quotes, e.g. isSeen='true'.
        return "UserPost{" +
                "id=" + id +
                ", userId=" + userId +
                ", message='" + message + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", date=" + date +
                ", userName='" + userName + '\'' +
                ", avatarUrl='" + avatarUrl + '\'' +
                ", badge='" + badge + '\'' +
                ", votes=" + votes +
                ", vote=" + vote +
                ", comments=" + comments +
                ", videoStoryScreenUrl='" + videoStoryScreenUrl + '\'' +
                ", videoStoryCameraUrl='" + videoStoryCameraUrl + '\'' +
                ", videoStoryId='" + videoStoryId + '\'' +
                ", isSeen='" + isSeen + '\'' +
                ", viewCount=" + viewCount +
                ", background=" + background +
                ", ordering=" + ordering +
                ", inEditMode=" + inEditMode +
                ", validationError='" + validationError + '\'' +
                '}';
    }

    public int getAccessLevel() {
        return 0;
    }

    public int getLevel() {
        return 0;
    }

    public int getXp() {
        return 0;
    }

    public void setAccessLevel(int i) {

    }

    public void setLevel(int i) {

    }

    public void setXp(int i) {

    }
}
