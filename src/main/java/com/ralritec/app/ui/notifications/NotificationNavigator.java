/*
 * Turns a tapped notification into a screen chosen by its numeric type code, and logs an event for
 * several of the branches. openNotification marks the item clicked, switches on the type, and
 * fills a bundle or destination object from the notification's linked post, lesson, code, contest
 * or user. It then passes the result to the inherited openScreen or showScreen. It returns true
 * for every listed code, including the ones that open nothing, and false for any other code.
 * openUserProfile handles taps on a user instead: it opens that user's profile and marks the
 * notification clicked only for the profile-type codes.
 */
package com.ralritec.app.ui.notifications;

import android.app.Activity;
import android.os.Bundle;

import app.bundle.BundleBuilder;
import app.courses.LessonQuizSession;
import com.ralritec.app.ui.common.navigation.ProfileDestination;
import com.ralritec.app.ui.discussion.DiscussionThreadFragment;
import com.ralritec.app.ui.factory.lesson.SubmittedLessonsFragment;
import com.ralritec.app.ui.learn.LessonFragment;
import com.ralritec.app.ui.learn.LessonTabFragment;
import com.ralritec.app.ui.messenger.MessagingFragment;
import com.ralritec.app.ui.play.PlayFragment;
import com.ralritec.app.ui.playground.CodeSession;
import com.ralritec.app.ui.post.UserPostFragment;
import com.ralritec.app.ui.profile.badges.StandaloneBadgesFragment;
import com.ralritec.core.models.Code;
import com.ralritec.core.models.NotificationItem;
import com.ralritec.core.models.User;

public class NotificationNavigator extends BaseNotificationDelegate {
    /**
     * Each logged event name is this prefix plus a suffix, e.g. "notifications_open_profile";
     * setEventPrefix lets another screen reuse the navigator under its own event names.
     */
    private String eventPrefix = "notifications";

    public NotificationNavigator(Activity activity) {
        super(activity);
    }

    public boolean openNotification(NotificationItem notification) {
        // Marking happens before the type is checked, so a notification with an unknown type is
        // still marked clicked even though false is returned.
        if (!notification.isClicked()) {
            getApp().getNotifications().markItemClicked(notification);
        }

        switch (notification.getType()) {
            case 121:
            case 122:
            {
                BundleBuilder bundleBuilder = new BundleBuilder();
                bundleBuilder.putInt("lesson_id", notification.getUserLesson().getId());
                openScreen(SubmittedLessonsFragment.class, bundleBuilder.getBundle());
                break;
            }

            // Codes 4 and 5 open the profile of the action user; code 3 further down opens getUser
            // instead.
            case 4:
            case 5:
            {
                getApp().getEventsLogger().logEvent(eventPrefix + "_open_profile");
                ProfileDestination profile = ProfileDestination.create();
                profile.withUser(notification.getActionUser());
                showScreen(profile);
                break;
            }

            case 201:
            case 202:
            case 205:
            case 207:
            case 208:
            {
                getApp().getEventsLogger().logEvent(eventPrefix + "_open_post");
                // A parent id of zero opens the post directly by its id; any other value opens the
                // thread by the parent id together with this post's id.
                if (notification.getPost().getParentId() == 0) {
                    int postId = notification.getPost().getId();
                    // Only code 208 takes the post's author details from the action user; the
                    // other four codes use getUser.
                    User user = notification.getType() == 208 ?
                            notification.getActionUser() : notification.getUser();
                    // The author name, avatar and badge are copied onto the post and the post is
                    // registered in the data store before the screen is shown with only the post
                    // id.
                    notification.getPost().setUserName(user.getName());
                    notification.getPost().setAvatarUrl(user.getAvatarUrl());
                    notification.getPost().setBadge(user.getBadge());
                    getApp().getDataStore().register(notification.getPost());
                    showScreen(DiscussionThreadFragment.newPostScreenWithBackstack(postId, true));
                } else {
                    showScreen(DiscussionThreadFragment.newFindPostScreen(notification.getPost().getParentId(), notification.getPost().getId(), true));
                }
                break;
            }

            case 203:
            case 204:
            case 206:
            case 209:
            {
                getApp().getEventsLogger().logEvent(eventPrefix + "_open_lesson_comment");
                // The quiz session carries the course id, the quiz id, and the comment's id and
                // type; the built result is what openScreen receives as arguments.
                LessonQuizSession.QuizSessionBuilder builder = LessonQuizSession.newBuilder();
                builder.setCourseId(notification.getCourse().getId());
                builder.setQuizId(notification.getComment().getQuizId());
                builder.setComment(notification.getComment().getId(), notification.getComment().getType());
                openScreen(LessonTabFragment.class, builder.build());
                break;
            }

            case 111:
            case 113:
            case 114:
            case 115:
            case 119:
            {
                Bundle args = new Bundle();
                args.putInt("lesson_id", notification.getUserLesson().getId());
                args.putString("lesson_name", notification.getUserLesson().getName());
                // show_comment_id is added only when a lesson comment is attached; otherwise the
                // lesson opens with just its id and name.
                if (notification.getUserLessonComment() != null) {
                    args.putInt("show_comment_id", notification.getUserLessonComment().getId());
                }
                openScreen(LessonFragment.class, args);
                break;
            }

            case 21:
            case 22:
            case 23:
            case 24:
            case 27:
            case 28:
            {
                // Codes 27 and 28 take the post's author from the action user; codes 21 to 24 use
                // getUser.
                User user = notification.getType() != 27 && notification.getType() != 28 ?
                        notification.getUser() : notification.getActionUser();
                getApp().getEventsLogger().logEvent(eventPrefix + "_open_user_post_comment");
                // Without a comment the post opens by id after its author fields are filled and it
                // is registered; with a comment, the post id and comment id are passed and nothing
                // is registered.
                if (notification.getUserPostComment() == null) {
                    notification.getUserPost().setUserName(user.getName());
                    notification.getUserPost().setAvatarUrl(user.getAvatarUrl());
                    notification.getUserPost().setBadge(user.getBadge());
                    getApp().getDataStore().register(notification.getUserPost());
                    showScreen(UserPostFragment.newPostFragment(notification.getUserPost().getId()));
                } else {
                    showScreen(UserPostFragment.newCommentFragment(notification.getUserPost().getId(), notification.getUserPostComment().getId()));
                }
                break;
            }

            case 302:
            {
                getApp().getEventsLogger().logEvent(eventPrefix + "_open_code");
                showScreen(CodeSession.forPublicIdWithLanguage(notification.getCode().getPublicId(), notification.getCode().getLanguage()));
                break;
            }

            case 303:
            case 304:
            case 305:
            case 309:
            {
                Code code = notification.getCode();
                // When the code is null, no screen opens and no event is logged, yet the method
                // still returns true.
                if (code != null) {
                    showScreen(CodeSession.forCodeWithComments(code.getId(), code.getPublicId(),
                            code.getLanguage(), code.getUserId(), notification.getCodeComment().getId()));
                    getApp().getEventsLogger().logEvent(eventPrefix + "_open_code_comment");
                }
                break;
            }

            case 2: {
                getApp().getEventsLogger().logEvent(eventPrefix + "_open_badge");
                BundleBuilder bundleBuilder = new BundleBuilder();
                // The badge screen gets the notified user's id plus the achievement id as the
                // badge to select.
                bundleBuilder.putInt("id", notification.getUser().getId());
                bundleBuilder.putInt("argSelectedBadgeId", notification.getAchievement().getId());
                openScreen(StandaloneBadgesFragment.class, bundleBuilder.getBundle());
                break;
            }

            case 401:
            case 402:
            {
                getApp().getEventsLogger().logEvent(eventPrefix + "_open_challenge");
                showScreen(PlayFragment.contestRoute(notification.getContest().getId()));
                break;
            }

            case 411:
            case 412:
            {
                // These codes are accepted but open nothing; true is still returned.
                break;
            }

            case 51:
            {
                Bundle args = new Bundle();
                // The conversation id argument is filled from getMessageId.
                args.putString("arg_conversation_id", notification.getMessageId());
                openScreen(MessagingFragment.class, args);
                break;
            }

            case 3:
            {
                getApp().getEventsLogger().logEvent(eventPrefix + "_open_own_profile");
                ProfileDestination profile = ProfileDestination.create();
                profile.withUser(notification.getUser());
                showScreen(profile);
                break;
            }

            default:
                return false;
        }
        return true;
    }

    /**
     * The profile opened is always actionUser, which the caller passes in, and the event is always
     * logged. Only types 3, 4 and 5 mark the notification clicked here, and only if it was not
     * already clicked.
     */
    public void openUserProfile(User actionUser, NotificationItem notification) {
        if (!notification.isClicked()) {
            switch (notification.getType()) {
                case 3:
                case 4:
                case 5:
                    getApp().getNotifications().markItemClicked(notification);
                    break;
            }
        }
        getApp().getEventsLogger().logEvent(eventPrefix + "_open_profile");
        ProfileDestination profile = ProfileDestination.create();
        profile.withUser(actionUser);
        showScreen(profile);
    }

    public void setEventPrefix(String eventPrefix) {
        this.eventPrefix = eventPrefix;
    }
}
