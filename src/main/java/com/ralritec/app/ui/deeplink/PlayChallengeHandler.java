/*
 * Opens the play challenges screen when that level is unlocked, as start tab 1 inside HomeActivity
 * or as a fragment elsewhere; otherwise it shows the locked toast. The path is ignored and the
 * link always counts as handled.
 */
package com.ralritec.app.ui.deeplink;

import com.ralritec.app.ui.HomeActivity;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.play.OnePlayFragment;
import com.ralritec.core.models.AppUnlockLevel;

import java.util.List;

public class PlayChallengeHandler implements DeepLinkHandler {

    @Override
    public boolean handle(List<String> pathSegments, BaseActivity activity) {
        if (activity.getApp().getLessonProgressManager().isLevelUnlocked(AppUnlockLevel.PLAY_CHALLENGES)) {
            if (activity instanceof HomeActivity)
                ((HomeActivity) activity).openStartTab(1);
            else
                activity.openFragment(OnePlayFragment.class);
        } else {
            activity.showLockedToast();
        }
        return true;
    }
}
