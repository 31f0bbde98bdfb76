/*
 * Specializes the lesson comment screen for comments on one code item. It reads the code's id,
 * owner id and name from the fragment arguments before the base class's onCreate runs. It then
 * supplies the Discussion endpoints, the "codeId" request parameter, the mention search and the
 * screen title, all built from those values.
 */
package com.ralritec.app.ui.playground;

import android.os.Bundle;

import com.ralritec.app.ui.common.widgets.MentionSearch;
import com.ralritec.app.ui.discussion.LessonCommentFragment;
import com.ralritec.app.ui.follow.UpvotesFragment;
import com.ralritec.core.models.LessonComment;
import com.ralritec.core.web.ParamMap;

public class CodeCommentFragment extends LessonCommentFragment {

    private int codeId;
    private int codeUserId;
    private String codeName;

    @Override
    protected boolean isParentBusy() {
        // Returns true only when the parent is a CodeEditorFragment and its closeCommentsIfOpen
        // call returns true; that call is made as part of the check itself.
        return getParentFragment() instanceof CodeEditorFragment && ((CodeEditorFragment) getParentFragment()).closeCommentsIfOpen();
    }

    @Override
    protected String createEndpoint() {
        return "Discussion/CreateCodeComment";
    }

    @Override
    protected String deleteEndpoint() {
        return "Discussion/DeleteCodeComment";
    }

    @Override
    protected String editEndpoint() {
        return "Discussion/EditCodeComment";
    }

    @Override
    protected String listEndpoint() {
        return "Discussion/GetCodeComments";
    }

    @Override
    protected ParamMap commentParams() {
        // Uses the same single codeId parameter as listParams, so created comments and listed
        // comments refer to the same code item.
        return ParamMap.create().add("codeId", this.codeId);
    }

    @Override
    protected int reportType() {
        return 5;
    }

    @Override
    protected String voteEndpoint() {
        return "Discussion/VoteCodeComment";
    }

    @Override
    protected ParamMap listParams() {
        return ParamMap.create().add("codeId", this.codeId);
    }

    @Override
    protected boolean isReadOnly() {
        return getApp().getUserManager().getUserId() == codeUserId;
    }

    @Override
    public void onVotesClick(LessonComment comment) {
        navigateToDestination(UpvotesFragment.createVotesPage(comment.getId(), 3, getApp().getUserManager().isStaff()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The arguments are read before super.onCreate, so the fields are already set when the
        // base class's creation runs; a missing key leaves the id at 0 or the name null.
        codeUserId = getArguments().getInt("code_user_id");
        codeId = getArguments().getInt("code_id");
        codeName = getArguments().getString("code_name");
        super.onCreate(savedInstanceState);
    }

    @Override
    public String getTitle() {
        return codeName;
    }

    @Override
    protected MentionSearch createMentionHelper() {
        // Mention search is limited to this code item by passing codeId.
        return new MentionSearch(getApp(), "Discussion/SearchCodeCommentMentionUsers", this.codeId, null);
    }
}
