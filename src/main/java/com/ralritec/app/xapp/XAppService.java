/*
 * Handles the three actions of the cross-app exchange on the IntentService worker thread.
 * PROCESS_ACCOUNT rebuilds a User from a sibling's reply and passes it to AccountSessionManager;
 * it also stores the reply intent when its action_timestamp is not older than the stored one.
 * GET_SESSION asks the web service for an external session for the requesting package and returns
 * the session id through the requester's pending intent. PROCESS_SESSION hands a received session
 * id to AccountSessionManager.
 */
package com.ralritec.app.xapp;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.ralritec.app.App;
import com.ralritec.core.models.User;
import com.ralritec.core.web.ExternalAuthenticationResult;
import com.ralritec.core.web.ParamMap;

public class XAppService extends IntentService {

    public XAppService() {
        super("XAppService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Actions other than the three cases are ignored.
        switch (intent.getAction()) {
            case "com.ralritec.xapp.PROCESS_ACCOUNT":
                User user = new User();
                // A missing user_id extra yields id 0.
                user.setId(intent.getIntExtra("user_id", 0));
                user.setEmail(intent.getStringExtra("user_email"));
                user.setName(intent.getStringExtra("user_name"));
                user.setAvatarUrl(intent.getStringExtra("user_avatar_url"));

                String packageName = intent.getStringExtra("package_name");

                PendingIntent pendingIntent = intent.getParcelableExtra("pending_intent");
                AccountSessionManager appController = App.getInstance().getAppController();
                // The replying app's package name is passed in the session-id position.
                appController.onAccountFound(user, packageName, pendingIntent);

                long timestamp = intent.getLongExtra("action_timestamp", 0);
                // A missing or zero timestamp skips storage. The intent is stored when none is
                // stored or when the stored one is not newer, so equal timestamps replace it. For
                // example, stored 100 and incoming 100 replaces it, while incoming 90 is ignored.
                if (timestamp > 0) {
                    Intent crr = App.getInstance().getDataStore().get(Intent.class);
                    if (crr == null || crr.getLongExtra("action_timestamp", 0) <= timestamp) {
                        // The event is logged only for replies that carry an action extra, and
                        // only when the intent is stored.
                        if (intent.getStringExtra("action") != null) {
                            App.getInstance().getEventsLogger().logEvent("separate_app_caused_install");
                        }

                        App.getInstance().getDataStore().register(intent);
                    }
                }
                break;
            case "com.ralritec.xapp.GET_SESSION":
                String packageName2 = intent.getStringExtra("package_name");

                // The request is asynchronous: the callback sends the reply later, and it uses the
                // intent captured by the lambda.
                App.getInstance().getWebService().request(
                        ExternalAuthenticationResult.class,
                        "AuthenticateExternal",
                        ParamMap.create().add("package", packageName2),
                        result -> {
                            Intent sessionIntent = new Intent();
                            sessionIntent.putExtra("session_id", result.getSessionId());

                            Log.i("XAPP", "got session: Id: " + result.getSessionId());

                            PendingIntent pendingIntent1 = intent.getParcelableExtra("pending_intent");
                            try {
                                pendingIntent1.send(getBaseContext(), 0, sessionIntent);
                            } catch (PendingIntent.CanceledException e) {
                                e.printStackTrace();
                            }
                        });

                Log.i("XAPP", App.getInstance().getPackageName() + "GET_SESSION: packageName: " + packageName2);
                break;
            case "com.ralritec.xapp.PROCESS_SESSION":
                // A missing extra gives null, which onSessionReceived passes on like a real id.
                String sessionId = intent.getStringExtra("session_id");

                AccountSessionManager controller = App.getInstance().getAppController();
                controller.onSessionReceived(sessionId);
                break;
        }
    }
}
