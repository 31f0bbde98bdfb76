/*
 * Lists users who voted on a code, post or comment. createVotesPage builds either a single page
 * or, when downvotes are shown, a tabbed page with upvote and downvote tabs, each given the target
 * id and vote mode as "id" and "mode" arguments. onCreate reads those arguments back, and
 * requestProfiles maps the mode to an endpoint and a parameter name, adding the id to the
 * parameters from createParams.
 */
package com.ralritec.app.ui.follow;

import android.os.Bundle;

import com.android.volley.Response;
import com.ralritec.R;
import com.ralritec.app.ui.base.TabFragment;
import com.ralritec.app.ui.common.navigation.Destination;
import com.ralritec.app.ui.common.navigation.SimpleDestination;
import com.ralritec.app.ui.common.navigation.TabbedDestination;
import com.ralritec.core.web.GetUsersProfileResult;
import com.ralritec.core.web.ParamMap;

import app.bundle.BundleBuilder;

public class UpvotesFragment extends FollowersFragment {
    protected int targetId;
    protected int voteMode;

    public static Destination createVotesPage(int targetId, int voteMode, boolean showDownvotes) {
        if (showDownvotes) {
            TabbedDestination dest = new TabbedDestination();
            dest.setTitleRes(R.string.page_title_votes);

            TabFragment.TabPage upvotes = TabFragment.TabPage.of(UpvotesFragment.class);
            upvotes.setNameRes(R.string.page_title_upvotes);

            // Each tab gets its own BundleBuilder, so the two tabs hold separate argument bundles.
            BundleBuilder builder = new BundleBuilder();
            builder.putInt("id", targetId);
            builder.putInt("mode", voteMode);
            upvotes.setArgs(builder.getBundle());
            dest.addTab(upvotes);

            TabFragment.TabPage downvotes = TabFragment.TabPage.of(DownvotesFragment.class);
            downvotes.setNameRes(R.string.page_title_downvotes);

            builder = new BundleBuilder();
            builder.putInt("id", targetId);
            builder.putInt("mode", voteMode);
            downvotes.setArgs(builder.getBundle());
            dest.addTab(downvotes);

            return dest;
        }

        // Without downvotes, the same "id" and "mode" values travel as extras of a single page.
        SimpleDestination dest = SimpleDestination.of(UpvotesFragment.class);
        dest.withExtra("id", targetId);
        dest.withExtra("mode", voteMode);

        return dest;
    }

    @Override
    protected int getEmptyMessageRes() {
        return R.string.nothing_to_show;
    }

    @Override
    protected boolean hasSearchMenu() {
        // No search menu is offered; the list is fixed by the target.
        return false;
    }

    @Override
    protected void requestProfiles(boolean refresh, Response.Listener<GetUsersProfileResult> callback) {
        ParamMap params = createParams(refresh);
        String path = null;

        // Modes 1 to 7 choose the endpoint and the id parameter's name, e.g. mode 2 sends postId
        // to Discussion/GetPostLikes while mode 6 sends postId to Profile/GetPostLikes.
        switch (voteMode) {
            case 1:
                path = "Playground/GetCodeLikes";
                params.add("codeId", targetId);
                break;
            case 2:
                path = "Discussion/GetPostLikes";
                params.add("postId", targetId);
                break;
            case 3:
                path = "Discussion/GetCodeCommentLikes";
                params.add("commentId", targetId);
                break;
            case 4:
                path = "Discussion/GetLessonCommentLikes";
                params.add("commentId", targetId);
                break;
            case 5:
                path = "Discussion/GetUserLessonCommentLikes";
                params.add("commentId", targetId);
                break;
            case 6:
                path = "Profile/GetPostLikes";
                params.add("postId", targetId);
                break;
            case 7:
                path = "Discussion/GetPostCommentLikes";
                params.add("commentId", targetId);
                break;
        }

        getApp().getWebService().request(GetUsersProfileResult.class, path, params, callback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleRes(R.string.page_title_upvotes);
        Bundle args = getArguments();

        // Without arguments, targetId and voteMode stay 0.
        if (args != null) {
            targetId = args.getInt("id");
            voteMode = args.getInt("mode");
        }
    }
}
