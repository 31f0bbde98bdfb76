/*
 * Receives Firebase Cloud Messaging events. Each incoming message's data map is passed to the
 * app's notifications component, and each newly issued token is sent to the web service as a
 * RegisterPushNotificationID request with the pushId parameter.
 */
package com.ralritec.app.ui.notifications;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralritec.app.App;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceResult;

import java.util.Map;

public class AppGcmListenerService extends FirebaseMessagingService {

    /**
     * Static so it can be called without a service instance, as onNewToken does.
     */
    public static void registerPushId(final String token) {
        App.getInstance().getWebService()
                .request(ServiceResult.class, "RegisterPushNotificationID", ParamMap.create().add("pushId", token), null);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        remoteMessage.getNotification();
        Map<String, String> data = remoteMessage.getData();
        App.getInstance().getNotifications().handleData(data);
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        registerPushId(s);
    }
}
