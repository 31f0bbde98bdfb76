package com.ralritec.app.messaging;

public class MessagingHelper {

    /**
     * Log tag shared by the messenger's notification code.
     */
    public static final String TAG = "Messaging";
}
