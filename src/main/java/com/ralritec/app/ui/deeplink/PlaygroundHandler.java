/*
 * Opens the code playground list when that level is unlocked, as start tab 3 inside HomeActivity
 * or as a fragment elsewhere; otherwise it shows the locked toast. Path segments are ignored, so
 * playground and codes links behave alike.
 */
package com.ralritec.app.ui.deeplink;

import com.ralritec.app.ui.HomeActivity;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.playground.CodesFragment;
import com.ralritec.core.models.AppUnlockLevel;

import java.util.List;

public class PlaygroundHandler implements DeepLinkHandler {

    @Override
    public boolean handle(List<String> pathSegments, BaseActivity activity) {
        if (activity.getApp().getLessonProgressManager().isLevelUnlocked(AppUnlockLevel.CODE_PLAYGROUND)) {
            if (activity instanceof HomeActivity) {
                ((HomeActivity) activity).openStartTab(3);
            } else {
                activity.openFragment(CodesFragment.class);
            }
        } else {
            activity.showLockedToast();
        }
        return true;
    }
}
