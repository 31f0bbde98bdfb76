/*
 * Binds the shared lesson comment screen to user lessons: each override supplies a Discussion
 * endpoint name, a report or votes type, or a parameter map carrying lessonId. onCreate reads
 * lessonId from the "lesson_id" argument after the base onCreate has run. The parameter maps and
 * the mention helper therefore carry the real id only once that has happened.
 */
package com.ralritec.app.ui.discussion;

import android.os.Bundle;

import com.ralritec.app.ui.common.widgets.MentionSearch;
import com.ralritec.app.ui.follow.UpvotesFragment;
import com.ralritec.app.ui.learn.LessonFragment;
import com.ralritec.core.models.LessonComment;
import com.ralritec.core.web.ParamMap;

public class UserLessonCommentFragment extends LessonCommentFragment {
    private int lessonId;

    /**
     * Reports busy by delegating to the parent's expandComments when the parent is a
     * LessonFragment; any other parent gives false.
     */
    @Override
    protected boolean isParentBusy() {
        if (getParentFragment() instanceof LessonFragment) {
            return ((LessonFragment) getParentFragment()).expandComments();
        }
        return false;
    }

    @Override
    protected ParamMap commentParams() {
        return ParamMap.create().add("lessonId", this.lessonId);
    }

    @Override
    protected ParamMap listParams() {
        return ParamMap.create().add("lessonId", this.lessonId);
    }

    /**
     * Mention lookups are scoped to the lesson id rather than to a post.
     */
    @Override
    protected MentionSearch createMentionHelper() {
        return new MentionSearch(getApp(), "Discussion/SearchUserLessonCommentMentionUsers", this.lessonId, null);
    }

    @Override
    protected int reportType() {
        return 7;
    }

    @Override
    protected String createEndpoint() {
        return "Discussion/CreateUserLessonComment";
    }

    @Override
    protected String deleteEndpoint() {
        return "Discussion/DeleteUserLessonComment";
    }

    @Override
    protected String editEndpoint() {
        return "Discussion/EditUserLessonComment";
    }

    @Override
    protected String listEndpoint() {
        return "Discussion/GetUserLessonComments";
    }

    @Override
    protected String voteEndpoint() {
        return "Discussion/VoteUserLessonComment";
    }

    /**
     * Opens the upvotes page for this comment's id, passing whether the current user is staff.
     */
    @Override
    public void onVotesClick(LessonComment lessonComment) {
        navigateToDestination(UpvotesFragment.createVotesPage(lessonComment.getId(), 5, getApp().getUserManager().isStaff()));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.lessonId = getArguments().getInt("lesson_id");
    }
}
