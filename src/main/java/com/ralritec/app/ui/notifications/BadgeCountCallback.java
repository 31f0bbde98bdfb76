/*
 * Stores each successfully counted messenger badge value in preferences under
 * "messenger_badge_key", then shows that value plus the fixed offset on the owner's badge; a
 * failure changes nothing.
 */
package com.ralritec.app.ui.notifications;

import com.ralritec.app.callbacks.MessengerManager;

class BadgeCountCallback implements MessengerManager.RepositoryCallback<Integer> {
    final int offset;
    final NotificationsController owner;

    BadgeCountCallback(NotificationsController notificationsController, int n) {
        this.owner = notificationsController;
        this.offset = n;
    }

    @Override
    public void onSuccess(Integer data) {
        owner.app.getPreferences().setInt("messenger_badge_key", data);
        owner.updateBadge(data + offset);
    }

    @Override
    public void onFailure() {

    }
}
