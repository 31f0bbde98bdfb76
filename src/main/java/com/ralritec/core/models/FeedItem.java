/*
 * Entry in an activity feed. It carries a type code and one or more optional payloads, such as a
 * post, a lesson, a code item, a comment, an achievement, a contest or a course. It also carries
 * vote state for the Votable contract and an id for Item. Related entries can be grouped under
 * merged, together with an expanded flag for display. getFromId and getToId fall back to the
 * item's own id when no range bound was set. Every setter simply stores its value, so no field is
 * derived from another when it is set.
 */
package com.ralritec.core.models;

import com.ralritec.core.models.challenge.Contest;

import java.util.Date;
import java.util.List;

public class FeedItem implements Item, Votable {
    private int id;
    private Date date;
    private int type;
    private User user;
    private UserPost userPost;
    private UserLesson userLesson;
    private boolean currentUserFeed;
    private Course course;
    /**
     * Unlike the other payloads, module is public, and achievement below is package-private. Code
     * can therefore write these two without going through the setters.
     */
    public Module module;
    private Code code;
    private LessonComment comment;
    Achievement achievement;
    private Contest contest;
    private Post post;
    private int fromId;
    private int toId;
    /**
     * vote and votes are independent fields: setVote never changes votes, so a caller that changes
     * one must update the other itself.
     */
    private int vote;
    private int votes;
    private String message;
    private String title;
    private String packageName;
    /**
     * Stores whatever list setMerged receives, as the same reference. Changes made to that list
     * elsewhere show up here. The field is null until it is set.
     */
    private List<FeedItem> merged;
    private boolean isExpanded;

    public Achievement getAchievement() {
        return achievement;
    }

    public Code getCode() {
        return code;
    }

    public LessonComment getComment() {
        return comment;
    }

    public Contest getContest() {
        return contest;
    }

    public Course getCourse() {
        return course;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Any value of 0 or less counts as unset. For example, with fromId 0 and id 57 the result is
     * 57, and with fromId 40 it is 40.
     */
    public int getFromId() {
        return fromId > 0 ? fromId : id;
    }

    @Override
    public int getId() {
        return id;
    }

    public List<FeedItem> getMerged() {
        return merged;
    }

    public String getMessage() {
        return message;
    }

    public Module getModule() {
        return module;
    }

    public String getPackageName() {
        return packageName;
    }

    public Post getPost() {
        return post;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Uses the same fallback as getFromId: with toId unset (0 or less) and id 57, the result is
     * 57.
     */
    public int getToId() {
        return toId > 0 ? toId : id;
    }

    public int getType() {
        return type;
    }

    public User getUser() {
        return user;
    }

    public UserLesson getUserLesson() {
        return userLesson;
    }

    public UserPost getUserPost() {
        return userPost;
    }

    @Override
    public int getVote() {
        return vote;
    }

    @Override
    public int getVotes() {
        return votes;
    }

    public boolean isCurrentUserFeed() {
        return currentUserFeed;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setAchievement(Achievement achievement) {
        this.achievement = achievement;
    }

    public void setCode(Code code) {
        this.code = code;
    }

    public void setComment(LessonComment comment) {
        this.comment = comment;
    }

    public void setContest(Contest contest) {
        this.contest = contest;
    }

    public void setCourse(Course course) {
        this.course = course;
    }

    public void setCurrentUserFeed(boolean currentUserFeed) {
        this.currentUserFeed = currentUserFeed;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

    public void setFromId(int fromId) {
        this.fromId = fromId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMerged(List<FeedItem> merged) {
        this.merged = merged;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPost(Post post) {
        this.post = post;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setToId(int toId) {
        this.toId = toId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setUserLesson(UserLesson userLesson) {
        this.userLesson = userLesson;
    }

    public void setUserPost(UserPost userPost) {
        this.userPost = userPost;
    }

    @Override
    public void setVote(int vote) {
        this.vote = vote;
    }

    @Override
    public void setVotes(int votes) {
        this.votes = votes;
    }
}
