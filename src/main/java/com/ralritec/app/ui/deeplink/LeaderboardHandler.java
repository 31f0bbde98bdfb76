/*
 * Opens leaderboards for the current profile. A bare link navigates to the rank request built from
 * the profile, while a second segment opens the tabbed leaderboards with one tab preselected.
 */
package com.ralritec.app.ui.deeplink;

import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.common.navigation.TabbedDestination;
import com.ralritec.app.ui.common.widgets.BadgeUtils;

import java.util.List;

public class LeaderboardHandler implements DeepLinkHandler {

    @Override
    public boolean handle(List<String> pathSegments, BaseActivity activity) {
        if (pathSegments.size() < 2) {
            activity.navigateTo(BadgeUtils.buildRankRequest(activity.getApp().getUserManager().getProfile()));
            return true;
        }

        TabbedDestination tabs = TabbedDestination.leaderboardTabs(activity.getApp().getUserManager().getProfile());
        // social, local and global select tabs 0, 1 and 2; any other value leaves the tabs' own
        // default.
        switch (pathSegments.get(1)) {
            case "social":
                tabs.setDefaultTab(0);
                break;
            case "local":
                tabs.setDefaultTab(1);
                break;
            case "global":
                tabs.setDefaultTab(2);
                break;
        }
        activity.navigateTo(tabs);
        return true;
    }
}
