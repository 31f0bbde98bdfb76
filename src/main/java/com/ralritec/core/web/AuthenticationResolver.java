package com.ralritec.core.web;

/**
 * Asked by WebService when authenticating the stored user fails with an operation fault (1 the
 * credentials were rejected, 2 the account is not activated). The listener gets 0 to give up
 * (the user is logged out), 1 when the e-mail was changed and 2 to retry.
 */
public interface AuthenticationResolver {

    void resolve(AuthenticationResult result, Listener listener);

    interface Listener {
        void onResult(int result);
    }
}
