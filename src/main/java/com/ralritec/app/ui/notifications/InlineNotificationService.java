package com.ralritec.app.ui.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import com.ralritec.app.App;
import com.ralritec.app.features.content.TextFormatter;
import com.ralritec.app.ui.survey.QuickResponseActivity;

/**
 * Handles inline text replies written in a message notification. If the device Android SDK is
 * less than 24, the QuickResponseActivity is opened instead.
 */
public class InlineNotificationService extends BroadcastReceiver {

    private static String conversationIdKey = "key_conv_id";
    private static String notificationIdKey = "key_not_id";

    public static PendingIntent createPendingIntent(Context context, String conversationId, int notificationId, String title, String message) {
        if (Build.VERSION.SDK_INT >= 24) {
            // The notification id doubles as the request code, so each notification gets its own
            // PendingIntent, and FLAG_UPDATE_CURRENT replaces the extras when an id is reused.
            return PendingIntent.getBroadcast(context, notificationId, createReplyIntent(context, notificationId, conversationId), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Intent intent = new Intent(context, QuickResponseActivity.class);
        // The activity is started from a notification, outside any existing task, so it needs a
        // new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The message is formatted and then passed as a plain String, so any styling spans are
        // dropped.
        intent.putExtra("extra_message", TextFormatter.format(context, message, true).toString());
        intent.putExtra("extra_title", title);
        intent.putExtra("extra_notif_id", notificationId);
        intent.putExtra("extra_conversation_id", conversationId);
        return PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * This function cancels the notification based on the notification identifier that's passed to
     * it.
     *
     * @param notificationId The notification which will be canceled.
     */
    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // Cancel matches both tag and id, so only notifications posted under the "Messenger"
            // tag are removed.
            notificationManager.cancel("Messenger", notificationId);
        }
    }

    /**
     * Obtain the intent, check if there's a RemoteInput available, and if found return it.
     * Otherwise, this method returns null.
     *
     * @param intent The intent to check for RemoteInput.
     * @return An {@link CharSequence} object if found, otherwise null.
     */
    private CharSequence getReplyText(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            // This key must equal the result key of the RemoteInput on the reply action, otherwise
            // no text is found and null is returned.
            return remoteInput.getCharSequence("key_text_reply");
        }
        return null;
    }

    /**
     * Creates the intent which delivers the reply text to this receiver.
     *
     * @param context        The application's context.
     * @param notificationId The notification identifier.
     * @param conversationId The conversation the reply belongs to.
     * @return An {@link Intent} object.
     */
    public static Intent createReplyIntent(Context context, int notificationId, String conversationId) {
        Intent intent = new Intent(context, InlineNotificationService.class);
        // onReceive ignores any intent without this action.
        intent.setAction("reply_action");
        intent.putExtra(notificationIdKey, notificationId);
        intent.putExtra(conversationIdKey, conversationId);
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("reply_action".equals(intent.getAction())) {
            CharSequence reply = getReplyText(intent);
            String conversationId = intent.getStringExtra(conversationIdKey);
            // A missing id falls back to 0, and notification 0 is then cancelled.
            int notificationId = intent.getIntExtra(notificationIdKey, 0);

            // Null, empty or whitespace-only replies are not sent, but the notification is still
            // dismissed below.
            if (reply != null && reply.toString().trim().length() > 0) {
                App.getInstance().getMessengerManager().sendReply(reply.toString(), conversationId);
            }

            cancelNotification(context, notificationId);
        }

    }
}
