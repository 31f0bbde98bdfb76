/*
 * Answers another app's GET_ACCOUNTS broadcast when a user is signed in here. It packs the user's
 * id, email, name and avatar, plus this app's package name, into an intent. It adds a pending
 * intent for this app's GET_SESSION service action and sends everything back through the
 * requester's pending intent. When nobody is signed in, nothing is sent, so the requester hears
 * only from apps that have an account.
 */
package com.ralritec.app.xapp;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralritec.app.App;

import app.courses.CurrentUser;

public class XAppReceiver extends BroadcastReceiver {

    private void handleGetAccounts(Context context, Intent intent) {
        CurrentUser user = App.getInstance().getUserManager();

        Log.i("XAPP", App.getInstance().getPackageName() + "GET_ACCOUNTS: " + user.isLoggedIn());

        if (user.isLoggedIn()) {
            Intent result = new Intent();
            result.putExtra("user_id", user.getUserId());
            result.putExtra("user_email", user.getEmail());
            result.putExtra("user_name", user.getUserName());
            result.putExtra("user_avatar_url", user.getAvatarUrl());
            // True whenever an avatar URL exists, null or not being the only test.
            result.putExtra("user_has_avatar", user.getAvatarUrl() != null);
            result.putExtra("package_name", context.getPackageName());

            Intent serviceIntent = new Intent("com.ralritec.xapp.GET_SESSION", null, context, XAppService.class);
            PendingIntent pendingService = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            result.putExtra("pending_intent", pendingService);

            // In AccountSessionManager.queryAccounts this pending intent targets the requester's
            // PROCESS_ACCOUNT service action; a cancelled one is only logged.
            PendingIntent pendingIntent = intent.getParcelableExtra("pending_intent");

            try {
                pendingIntent.send(context, 0, result);
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.ralritec.xapp.GET_ACCOUNTS".equals(intent.getAction())) {
            handleGetAccounts(context, intent);
        }
    }
}
