package com.ralritec.app.ui.notifications;

import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

import com.ralritec.app.ui.common.widgets.RoundListener;

/**
 * Posts a built messenger notification once both the icon and the content are ready. The
 * controller argument is not kept.
 */
class MessengerNotificationTask extends RoundListener {
    final NotificationCompat.Builder builder;
    final int notificationId;
    final NotificationManager notificationManager;

    MessengerNotificationTask(NotificationsController notificationsController, NotificationManager notificationManager, int n, NotificationCompat.Builder builder) {
        this.notificationManager = notificationManager;
        this.notificationId = n;
        this.builder = builder;
    }

    @Override
    public void onBothArrived() {
        // The tag "Messenger" is used with notificationId, so posting the same id again replaces
        // this notification and leaves ones under other tags alone.
        this.notificationManager.notify("Messenger", this.notificationId, this.builder.build());
    }
}
