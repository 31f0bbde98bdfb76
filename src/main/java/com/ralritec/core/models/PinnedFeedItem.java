/*
 * A pinned feed entry that carries lists of codes, courses, user lessons, posts, user posts and
 * profiles, along with action text, an image URL and last/refresh flags. Each single-item getter
 * it overrides from FeedItem returns the first element of the matching list, or null when that
 * list is null or empty.
 */
package com.ralritec.core.models;

import java.util.List;

public class PinnedFeedItem extends FeedItem {
    private String action;
    private String actionName;
    private List<Code> codes;
    private List<Course> courses;
    private String imageUrl;
    private boolean isLast;
    private List<UserLesson> lessons;
    private List<Post> posts;

    /**
     * Public with no setter here, so it is assigned only by direct field access.
     */
    public Quiz quiz;

    private boolean refresh;
    private List<UserPost> userPosts;
    private List<Profile> users;

    public String getAction() {
        return this.action;
    }

    public String getActionName() {
        return this.actionName;
    }

    /**
     * Example: codes [a, b] returns a, and [] or null returns null. Later elements are reachable
     * only through getCodes. getCourse, getPost, getUserLesson, getUserPost and getUser follow the
     * same rule with their own lists.
     */
    @Override
    public Code getCode() {
        List<Code> list = this.codes;
        if (list == null || list.size() <= 0) {
            return null;
        }
        return this.codes.get(0);
    }

    public List<Code> getCodes() {
        return this.codes;
    }

    @Override
    public Course getCourse() {
        List<Course> list = this.courses;
        if (list == null || list.size() <= 0) {
            return null;
        }
        return this.courses.get(0);
    }

    public List<Course> getCourses() {
        return this.courses;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public List<UserLesson> getLessons() {
        return this.lessons;
    }

    @Override
    public Post getPost() {
        List<Post> list = this.posts;
        if (list == null || list.size() <= 0) {
            return null;
        }
        return this.posts.get(0);
    }

    public List<Post> getPosts() {
        return this.posts;
    }

    public Quiz getQuiz() {
        return this.quiz;
    }

    @Override
    public UserLesson getUserLesson() {
        List<UserLesson> list = this.lessons;
        if (list == null || list.size() <= 0) {
            return null;
        }
        return this.lessons.get(0);
    }

    @Override
    public UserPost getUserPost() {
        List<UserPost> list = this.userPosts;
        if (list == null || list.size() <= 0) {
            return null;
        }
        return this.userPosts.get(0);
    }

    public List<UserPost> getUserPosts() {
        return this.userPosts;
    }

    public List<Profile> getUsers() {
        return this.users;
    }

    public boolean isLast() {
        return this.isLast;
    }

    public boolean isRefresh() {
        return this.refresh;
    }

    /**
     * isLast is the only field this class lets callers change. action, imageUrl, refresh and the
     * lists have no setters here.
     */
    public void setLast(boolean isLast) {
        this.isLast = isLast;
    }

    /**
     * Returning Profile is a covariant override, so Profile must be a subtype of the type
     * FeedItem.getUser declares.
     */
    @Override
    public Profile getUser() {
        List<Profile> list = this.users;
        if (list == null || list.size() <= 0) {
            return null;
        }
        return this.users.get(0);
    }
}
