package com.ralritec.app.ui.follow;

import android.os.Bundle;

import com.android.volley.Response;
import com.ralritec.R;
import com.ralritec.core.web.GetUsersProfileResult;
import com.ralritec.core.web.ParamMap;

/**
 * Lists the users who downvoted an item. It reuses UpvotesFragment's voteMode and targetId and
 * swaps in downvote endpoints.
 */
public class DownvotesFragment  extends UpvotesFragment {
    @Override
    protected void requestProfiles(boolean refresh, Response.Listener<GetUsersProfileResult> responseListener) {
        String endpoint = null;
        ParamMap params = createParams(refresh);

        // voteMode picks both the endpoint and the name of the id parameter. For example, mode 6
        // sends postId to Profile/GetPostDownvotes, while mode 2 sends postId to the discussion
        // endpoint. Modes 3, 4, 5 and 7 send commentId.
        switch (voteMode){
            case 1:
                endpoint = "Playground/GetCodeDownvotes";
                params.add("codeId", targetId);
                break;
            case 6:
                endpoint = "Profile/GetPostDownvotes";
                params.add("postId", targetId);
                break;
            case 2:
                endpoint = "Discussion/GetPostDownvotes";
                params.add("postId", targetId);
                break;
            case 3:
                endpoint = "Discussion/GetCodeCommentDownvotes";
                params.add("commentId", targetId);
                break;
            case 7:
                endpoint = "Discussion/GetPostCommentDownvotes";
                params.add("commentId", targetId);
                break;
            case 4:
                endpoint = "Discussion/GetLessonCommentDownvotes";
                params.add("commentId", targetId);
                break;
            case 5:
                endpoint = "Discussion/GetUserLessonCommentDownvotes";
                params.add("commentId", targetId);
                break;
            default:
                break;
        }

        getApp().getWebService().request(GetUsersProfileResult.class, endpoint, params, responseListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.page_title_downvotes);
    }
}
