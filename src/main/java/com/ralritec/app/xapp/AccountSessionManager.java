/*
 * Finds accounts signed in to sibling apps and asks them for sessions, using broadcasts and
 * pending intents whose replies come back through XAppService. queryAccounts broadcasts a request
 * that carries a pending intent for the PROCESS_ACCOUNT action. Each reply reaches onAccountFound,
 * which merges it by user id into the accounts list and notifies listeners on the handler. A
 * timeout runnable ends the query, gives the collected list to every listener and starts a fresh
 * list. requestSession sends a reply pending intent through an account's own pending intent, then
 * waits up to 10 seconds for onSessionReceived.
 */
package com.ralritec.app.xapp;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.ralritec.core.models.User;
import com.ralritec.core.web.WebService;

import java.util.ArrayList;
import java.util.List;

public class AccountSessionManager {
    /**
     * Called once per query, when the timeout ends it, with every account collected during that
     * query.
     */
    public interface QueryListener {
        void onAccountsQueried(List<AppAccount> accounts);
    }

    public interface AccountListener extends QueryListener {
        void onAccountUpdated(AppAccount account);
        void onAccountAdded(AppAccount account);
    }

    private Context context;
    private WebService webService;
    /**
     * True from queryAccounts until the timeout runs; while set, further queries are ignored and
     * onAccountFound accepts replies.
     */
    private boolean isQuerying;
    private List<AppAccount> accounts;
    private List<AccountListener> listeners;
    private Handler handler;
    private AccountQueryTimeout queryTimeout;
    /**
     * awaitingSession and sessionRequestTime gate requestSession and tell onSessionReceived
     * whether a reply is expected.
     */
    private boolean awaitingSession;
    private long sessionRequestTime;
    private SessionCallback sessionCallback;

    public AccountSessionManager(Context context, WebService webService) {
        this.context = context;
        this.webService = webService;
        accounts = new ArrayList<>();
        listeners = new ArrayList<>();
        // A Handler built this way uses the looper of the constructing thread, so listener
        // callbacks and timeouts run on that thread.
        handler = new Handler();
    }

    public void addListener(AccountListener listener) {
        listeners.add(listener);
    }

    public void queryAccounts() {
        if (isQuerying)
            return;

        queryTimeout = new AccountQueryTimeout();
        // With no replies the query ends 1500 ms after it starts; each reply shortens the
        // remaining wait to 600 ms.
        handler.postDelayed(queryTimeout, 1500);

        Log.i("XAPP", context.getPackageName() + " queryAccounts");

        isQuerying = true;

        Intent intent = new Intent("com.ralritec.xapp.GET_ACCOUNTS");
        intent.addFlags(0x10000000);

        Intent serviceIntent = new Intent("com.ralritec.xapp.PROCESS_ACCOUNT", null, context, XAppService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one pending intent
        // and refresh its extras instead of creating new ones.
        PendingIntent pendingService = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        intent.putExtra("pending_intent", pendingService);

        context.sendBroadcast(intent);
    }

    public void onAccountFound(User user, String sessionId, PendingIntent pendingIntent) {
        if (!isQuerying)
            return;

        // Restarting the timeout on every reply ends the query 600 ms after the last reply; for
        // example, replies at 200 ms and 500 ms end it at 1100 ms.
        handler.removeCallbacks(queryTimeout);
        handler.postDelayed(queryTimeout, 600);

        AppAccount appA = null;
        // Several apps can report the same user, so replies are merged into one AppAccount per
        // user id.
        for (AppAccount account : accounts) {
            if (account.getId() == user.getId()) {
                appA = account;
                break;
            }
        }

        Log.i("XAPP", context.getPackageName() + " onAccountFound");

        boolean isNew = appA == null;
        if (isNew) {
            // Only the first reply for a user supplies the pending intent that is later used to
            // request sessions; later replies only add to the session ids.
            appA = new AppAccount(user, pendingIntent);
            accounts.add(appA);
        }

        // XAppService passes the replying app's package_name extra as this value, so the list
        // gathers one entry per reply.
        appA.getSessionIds().add(sessionId);

        boolean finalIsNew = isNew;
        final AppAccount fa = appA;
        // Listeners are notified later on the handler thread, after this method has returned.
        handler.post(() -> {
            for (int i = 0; i < listeners.size(); i++) {
                AccountListener l = listeners.get(i);

                if (finalIsNew)
                    l.onAccountAdded(fa);
                else
                    l.onAccountUpdated(fa);
            }
        });
    }

    public void removeListener(AccountListener listener) {
        listeners.remove(listener);
    }

    public interface SessionCallback {
        void onSession(String sessionId);
    }

    /**
     * Returns false when sending fails, or when an earlier request is still awaited and was made
     * less than 5 ms ago. For example, a request at t=1000 blocks a call at t=1003 but not one at
     * t=1010, which replaces the stored callback.
     */
    public boolean requestSession(AppAccount account, SessionCallback callback) {
        long now = System.currentTimeMillis();

        if (awaitingSession && sessionRequestTime > now - 5) {
            return false;
        }

        Log.i("XAPP", context.getPackageName() + " requestSession");

        try {
            Intent sessionIntent = new Intent();
            Intent serviceIntent = new Intent("com.ralritec.xapp.PROCESS_SESSION", null, context, XAppService.class);
            PendingIntent pendingService = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            sessionIntent.putExtra("pending_intent", pendingService);
            // The web service's client id is sent under the package_name extra; the other app's
            // GET_SESSION handling reads this extra.
            sessionIntent.putExtra("package_name", webService.getClientId());

            // The extras of sessionIntent are filled into the sibling app's GET_SESSION service
            // intent, so the sibling can reply through pending_intent.
            account.pendingIntent.send(context, 0, sessionIntent);

            // This state is set only after send succeeds; when send throws, the earlier waiting
            // state and callback stay as they were.
            sessionCallback = callback;
            awaitingSession = true;
            sessionRequestTime = System.currentTimeMillis();

            // Give up waiting for a session after 10 seconds.
            handler.postDelayed(() -> {
                if (awaitingSession) {
                    onSessionReceived(null);
                    awaitingSession = false;
                }
            }, 10000);

            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Replies are dropped unless a request is pending. Without a callback, the session id goes to
     * forceAuthentication with a result handler that does nothing.
     */
    public void onSessionReceived(String sessionId) {
        if (!awaitingSession)
            return;

        Log.i("XAPP", context.getPackageName() + "PROCESS_SESSION: sessionId: " + sessionId);

        awaitingSession = false;

        if (sessionCallback != null) {
            // The callback runs on the handler thread and is cleared after it runs, so it fires at
            // most once.
            handler.post(() -> {
                sessionCallback.onSession(sessionId);
                sessionCallback = null;
            });

            return;
        }

        webService.forceAuthentication(sessionId, result -> {});
    }

    /**
     * Copies the id, name, email and avatar of a User and adds the sibling app's pending intent,
     * which requestSession uses.
     */
    public static class AppAccount extends User {
        private List<String> sessionIds;
        private PendingIntent pendingIntent;

        public AppAccount(User user, PendingIntent event) {
            this.setId(user.getId());
            this.setName(user.getName());
            this.setEmail(user.getEmail());
            this.setAvatarUrl(user.getAvatarUrl());

            this.sessionIds = new ArrayList<>();
            pendingIntent = event;
        }

        public List<String> getSessionIds() {
            return sessionIds;
        }
    }

    /**
     * Ends a query. A new list is swapped in so that the list handed to listeners is not changed
     * by later queries. Listeners are called from a copy of the listener list, so a listener may
     * remove itself during the callback.
     */
    private class AccountQueryTimeout implements Runnable {
        @Override
        public void run() {
            if (!isQuerying)
                return;

            queryTimeout = null;
            // This is the same list object, not a copy; the swap on the next line is what detaches
            // it.
            List<AppAccount> copy = accounts;
            accounts = new ArrayList<>();
            isQuerying = false;

            List<AccountListener> listenersCopy = new ArrayList<>(listeners);

            for (int i = 0; i < listenersCopy.size(); i++) {
                listenersCopy.get(i).onAccountsQueried(copy);
            }
        }
    }
}
