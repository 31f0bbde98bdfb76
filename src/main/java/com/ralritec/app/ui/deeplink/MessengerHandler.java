/*
 * Opens the current user's notification tabs. messenger links preselect tab 1 and notifications
 * links tab 0; the router maps both keys here.
 */
package com.ralritec.app.ui.deeplink;

import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.common.navigation.TabbedDestination;

import java.util.List;

public class MessengerHandler implements DeepLinkHandler {

    @Override
    public boolean handle(List<String> pathSegments, BaseActivity activity) {
        int tab = "messenger".equals(pathSegments.get(0)) ? 1 : 0;

        TabbedDestination tabs = TabbedDestination.notificationTabs(activity.getApp().getUserManager().getProfile().getId());
        tabs.setDefaultTab(tab);
        activity.navigateTo(tabs);
        return true;
    }
}
