/*
 * Describes one notification, which can carry any of several related objects: an achievement,
 * challenge, contest, course, code, comments, posts, user lessons or users. It also holds seen and
 * clicked flags and an optional list of notifications merged into it. getDisplayTitle returns the
 * plain title, or fills a message template when merged entries are present. The nested
 * XpNotification is built from a StreakStatus and tagged with the daily-XP type code.
 */
package com.ralritec.core.models;

import com.ralritec.core.models.challenge.Challenge;
import com.ralritec.core.models.challenge.Contest;

import java.util.Date;
import java.util.List;

public class NotificationItem implements Item {
    /**
     * Type code that XpNotification.create assigns. Other type codes arrive through setType.
     */
    public static final int TYPE_DAILY_XP = 11;
    private Achievement achievement;
    private User actionUser;
    private Challenge challenge;
    private Code code;
    private LessonComment codeComment;
    private LessonComment comment;

    /**
     * contest and course are public and have no setters here, so they are set only by direct field
     * writes. course is declared public the same way.
     */
    public Contest contest;

    public Course course;
    private Date date;
    private String groupId;
    private int id;
    private boolean isClicked;
    private boolean isSeen;
    /**
     * Any non-null list, even an empty one, makes getDisplayTitle use the message template instead
     * of the title.
     */
    private List<NotificationItem> merged;
    private String message;
    private String messageId;
    private String packageName;

    private Post post;
    private String title;
    private int type;
    private User user;
    private int userId;
    private UserLesson userLesson;
    private LessonComment userLessonComment;
    private UserPost userPost;
    private LessonComment userPostComment;

    public static class XpNotification extends NotificationItem {
        private int streak;
        private int streakMax;
        private int xp;

        /**
         * Copies title, message, xp, streak and streakMax from the given status and sets the
         * daily-XP type. streakStatus must be non-null, or the first getter call throws.
         */
        public static XpNotification create(StreakStatus streakStatus) {
            XpNotification xpNotification = new XpNotification();
            xpNotification.setType(TYPE_DAILY_XP);
            xpNotification.setTitle(streakStatus.getTitle());
            xpNotification.setMessage(streakStatus.getMessage());
            xpNotification.xp = streakStatus.getXp();
            xpNotification.streak = streakStatus.getStreak();
            xpNotification.streakMax = streakStatus.getStreakMax();
            return xpNotification;
        }

        public int getStreak() {
            return this.streak;
        }

        public int getStreakMax() {
            return this.streakMax;
        }
    }

    public Achievement getAchievement() {
        return this.achievement;
    }

    public User getActionUser() {
        return this.actionUser;
    }

    public Challenge getChallenge() {
        return this.challenge;
    }

    public Code getCode() {
        return this.code;
    }

    public LessonComment getCodeComment() {
        return this.codeComment;
    }

    public LessonComment getComment() {
        return this.comment;
    }

    public Contest getContest() {
        return this.contest;
    }

    public Course getCourse() {
        return this.course;
    }

    public Date getDate() {
        return this.date;
    }

    /**
     * When merged is null this returns title unchanged. Otherwise every "{main}" in message is
     * replaced by the action user's name and every "{other}" by the merged count. Example: message
     * "{main} and {other} others liked this" with 3 merged entries gives "Name and 3 others liked
     * this". In that branch, a null message, a null action user or a null name throws
     * NullPointerException.
     */
    public String getDisplayTitle() {
        if (this.merged == null) {
            return this.title;
        }
        return this.message.replace("{main}", getActionUser().getName()).replace("{other}", Integer.toString(this.merged.size()));
    }

    public String getGroupId() {
        return this.groupId;
    }

    @Override
    public int getId() {
        return this.id;
    }

    public List<NotificationItem> getMerged() {
        return this.merged;
    }

    public String getMessage() {
        return this.message;
    }

    public String getMessageId() {
        return this.messageId;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public Post getPost() {
        return this.post;
    }

    public String getTitle() {
        return this.title;
    }

    public int getType() {
        return this.type;
    }

    public User getUser() {
        return this.user;
    }

    public int getUserId() {
        return this.userId;
    }

    public UserLesson getUserLesson() {
        return this.userLesson;
    }

    public LessonComment getUserLessonComment() {
        return this.userLessonComment;
    }

    public UserPost getUserPost() {
        return this.userPost;
    }

    public LessonComment getUserPostComment() {
        return this.userPostComment;
    }

    public boolean isClicked() {
        return this.isClicked;
    }

    public boolean isSeen() {
        return this.isSeen;
    }

    public void setAchievement(Achievement achievement) {
        this.achievement = achievement;
    }

    public void setActionUser(User user) {
        this.actionUser = user;
    }

    public void setChallenge(Challenge challenge) {
        this.challenge = challenge;
    }

    /**
     * This overload can only set the flag to true. The boolean overload further down can also
     * clear it, and setSeen() works the same way.
     */
    public void setClicked() {
        this.isClicked = true;
    }

    public void setCode(Code code) {
        this.code = code;
    }

    public void setCodeComment(LessonComment lessonComment) {
        this.codeComment = lessonComment;
    }

    public void setComment(LessonComment lessonComment) {
        this.comment = lessonComment;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMerged(List<NotificationItem> merged) {
        this.merged = merged;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPost(Post post) {
        this.post = post;
    }

    public void setSeen() {
        this.isSeen = true;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUserLesson(UserLesson userLesson) {
        this.userLesson = userLesson;
    }

    public void setUserLessonComment(LessonComment lessonComment) {
        this.userLessonComment = lessonComment;
    }

    public void setUserPost(UserPost userPost) {
        this.userPost = userPost;
    }

    public void setUserPostComment(LessonComment lessonComment) {
        this.userPostComment = lessonComment;
    }

    /**
     * Unlike setClicked(), this can reset the flag to false.
     */
    public void setClicked(boolean isClicked) {
        this.isClicked = isClicked;
    }

    public void setSeen(boolean isSeen) {
        this.isSeen = isSeen;
    }
}
