/*
 * Answers an OkHttp authentication challenge by fetching a fresh messenger access token and
 * retrying the failed request with it. It starts the asynchronous GetMessengerAccessToken call,
 * blocks the OkHttp thread until the callback runs, stores the token in the messenger session and
 * copies the original request with a new Authorization header. Returning null at any step tells
 * OkHttp to give up and pass the failed response on.
 */
package com.ralritec.app.data.remote;

import app.courses.BuildFlags;

import com.ralritec.app.callbacks.MessengerManager;
import com.ralritec.core.web.AuthResult;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.WebService;

import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class TokenAuthenticator implements Authenticator {

    private MessengerManager messengerService;

    @Override
    public Request authenticate(Route route, Response response) {
        // A one-slot array because the lambda may only capture effectively final locals.
        final String[] resultHolder = new String[1];

        // Until setMessengerService is called, no token can be fetched.
        if (messengerService == null) {
            return null;
        }

        // AtomicBoolean makes the callback's write visible to this waiting thread.
        final AtomicBoolean finished = new AtomicBoolean();
        WebService service = messengerService.getWebService();
        ParamMap p = BuildFlags.debugEnabled ? ParamMap.create().add("dev", true) : null;
        service.request(AuthResult.class, "GetMessengerAccessToken", p, (result) -> {
            // Marked finished whatever the outcome, so a failed request also ends the wait,
            // leaving the token null.
            if (result.isSuccessful()) {
                resultHolder[0] = result.getAccessToken();
            }
            finished.set(true);
        });
        // Block until the asynchronous token request has answered
        try {
            // The flag is checked before each sleep, so a callback that has already run causes no
            // wait; otherwise the wait is rounded up to whole seconds.
            while (!finished.get()) {
                Thread.sleep(1000);
            }
        }
        catch (InterruptedException e) {
            return null;
        }

        String token = resultHolder[0];
        if (token == null) {
            return null;
        }
        messengerService.getSession().setAccessToken(resultHolder[0]);
        // The retried request keeps everything from the failed one except the replaced
        // Authorization header.
        Request.Builder builder = response.request().newBuilder();
        builder.header("Authorization", messengerService.getSession().getAuthorizationHeader());
        return builder.build();
    }

    public void setMessengerService(MessengerManager messengerService) {
        this.messengerService = messengerService;
    }
}
