/*
 * Keeps a user's on/off choices for push notifications and feed content as boolean fields, all
 * false until set. Instead of one accessor per field, getSetting and setSetting find a field by
 * its exact Java name through reflection. The string a caller passes must therefore match a
 * declared field name here, case included.
 */
package com.ralritec.core.models;

import java.lang.reflect.Field;

@SuppressWarnings("unused")
public class UserSettings {
    private boolean pushProfile;
    private boolean pushProduct;
    private boolean pushMentions;
    private boolean pushMessenger;
    private boolean pushPostUpvotes;
    private boolean pushPostReplies;
    private boolean pushCodeUpvotes;
    private boolean pushCodeComments;
    private boolean pushCommentUpvotes;
    private boolean pushCommentReplies;
    private boolean pushLessonComments;
    private boolean pushUserPostVotes;
    private boolean pushUserPostComments;

    private boolean pushChallengeInvite;
    private boolean pushChallengeResult;
    private boolean pushChallengeFactory;

    private boolean feedUserPosts;
    private boolean feedCourses;
    private boolean feedLessons;
    private boolean feedCodes;
    private boolean feedLessonComments;
    private boolean feedCodeComments;
    private boolean feedPostQuestions;
    private boolean feedPostAnswers;
    private boolean feedAchievements;
    private boolean feedChallenges;

    /**
     * Returns false both when the setting is off and when no field has that name, printing the
     * stack trace only in the second case, so the result alone cannot tell the two apart.
     * getDeclaredField on getClass() searches only the object's runtime class.
     */
    public boolean getSetting(String settingName) {
        Field setting;
        try {
            setting = getClass().getDeclaredField(settingName);
            return setting.getBoolean(this);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true once the field has been written and false when the name is unknown or access
     * fails, after printing the stack trace.
     */
    public boolean setSetting(String settingName, boolean value) {
        Field setting;
        try {
            setting = getClass().getDeclaredField(settingName);
            setting.setBoolean(this, value);
            return true;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return false;
    }
}
