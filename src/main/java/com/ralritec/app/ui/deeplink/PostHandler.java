/*
 * Opens the post whose id is segment 1.
 */
package com.ralritec.app.ui.deeplink;

import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.post.UserPostFragment;

import java.util.List;

public class PostHandler implements DeepLinkHandler {

    @Override
    public boolean handle(List<String> pathSegments, BaseActivity activity) {
        if (pathSegments.size() > 0) {
            int postId = DeepLinkRouter.parseSegmentId(pathSegments, 1);
            // A missing, non-numeric or non-positive id opens nothing but still counts as handled;
            // only an empty segment list returns false.
            if (postId > 0) {
                activity.navigateTo(UserPostFragment.newPostFragment(postId));
            }
            return true;
        }
        return false;
    }
}
