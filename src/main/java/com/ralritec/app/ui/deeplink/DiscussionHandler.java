/*
 * Opens a discussion thread when segment 1 holds a positive id. Otherwise it opens the discussion
 * list, as start tab 4 inside HomeActivity or as a fragment elsewhere.
 */
package com.ralritec.app.ui.deeplink;

import com.ralritec.app.ui.HomeActivity;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.discussion.DiscussionFragment;
import com.ralritec.app.ui.discussion.DiscussionThreadFragment;

import java.util.List;

public class DiscussionHandler implements DeepLinkHandler {

    @Override
    public boolean handle(List<String> pathSegments, BaseActivity activity) {
        int threadId = DeepLinkRouter.parseSegmentId(pathSegments, 1);
        // A zero id (missing or non-numeric) and a negative id both take the list branch.
        if (threadId > 0) {
            activity.navigateTo(DiscussionThreadFragment.newPostScreen(threadId));
        } else {
            if (activity instanceof HomeActivity)
                ((HomeActivity) activity).openStartTab(4);
            else
                activity.openFragment(DiscussionFragment.class);
        }
        return true;
    }
}
