/*
 * Lists the user's Facebook friends and offers a Facebook login when the server needs one. The
 * friends request sets loginFailed when its error carries fault 256. That flag swaps the empty
 * message for a login button and suppresses the error view. Login results from the Facebook SDK
 * are only stored in the callbacks. onResume later sends the token to the server or shows an
 * error, and a successful login reloads the list.
 */
package com.ralritec.app.ui.follow;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.volley.Response;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.ralritec.R;
import com.ralritec.app.ui.common.dialog.LoadingDialog;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.core.web.GetUsersProfileResult;

import android.widget.Button;

import java.util.Arrays;
import java.util.List;

public class FacebookFollowFragment  extends FollowFragmentBase implements FacebookCallback<LoginResult> {
    private Button loginButton;
    private boolean loginFailed;
    private CallbackManager callbackManager;
    private String pendingProvider;
    private String pendingToken;
    private String pendingExpiry;

    /**
     * A stored provider with no token means the SDK reported an error. The stored values are
     * cleared after one use, so each result is handled once.
     */
    private void processPendingLogin(){
        if(pendingProvider != null){
            if(pendingToken != null){
                submitFacebookToken(pendingProvider, pendingToken, pendingExpiry);
            }else{
                showLoginError(pendingProvider);
            }

            pendingProvider = null;
            pendingToken = null;
            pendingExpiry = null;
        }
    }

    private void showLoginError(String provider){
        // The provider argument isn't used, and every failure shows the same generic error dialog.
        MessageDialog.showUnknownError(getContext(), getChildFragmentManager());
    }

    @Override
    public void onCancel() {

    }

    // The login result is handled later in onResume
    private void storePendingLogin(String provider, String token, String expiry){
        pendingProvider = provider;
        pendingToken = token;
        pendingExpiry = expiry;
    }

    @Override
    public void loadProfiles(boolean clearIfSuccess) {
        super.loadProfiles(clearIfSuccess);
        // The flag is cleared after the base starts loading, so the next response decides it
        // again.
        this.loginFailed = false;
    }

    @Override
    protected boolean suppressesErrorView() {
        return loginFailed;
    }

    @Override
    protected void requestProfiles(boolean refresh, Response.Listener<GetUsersProfileResult> responseListener) {
        getApp().getWebService().request(GetUsersProfileResult.class, "Profile/GetFacebookFriends", null,
                result -> {
                    // Only a failed result whose error has fault 256 counts as a failed login.
                    // Other failures show the normal error handling.
                    loginFailed = !result.isSuccessful() && result.getError().hasFault(256);
                    responseListener.onResponse(result);

                    if(loginFailed){
                        updateEmptyView();
                    }
                });
    }

    @Override
    protected void updateEmptyView() {
        if(emptyView == null)
            return;

        emptyView.setText(getEmptyMessageRes());

        // The empty state applies only when loading is in mode 0, the list is empty, and no
        // pull-to-refresh is running.
        boolean showEmpty = loadingView.getMode() == 0 && adapter.getItemCount() == 0 && !refreshLayout.isRefreshing();
        // Only one of the empty message and the login button is shown, depending on loginFailed.
        emptyView.setVisibility(!loginFailed && showEmpty ? View.VISIBLE : View.GONE);
        loginButton.setVisibility(loginFailed && showEmpty ? View.VISIBLE : View.GONE);

        // After a failed login the loading view is moved from mode 2 back to mode 0, so the login
        // button takes the error view's place.
        if(loginFailed && loadingView.getMode() == 2){
            loadingView.setMode(0);
        }
    }

    @Override
    protected boolean hasSearchMenu() {
        return true;
    }


    @Override
    public void onSuccess(LoginResult loginResult) {
        final AccessToken token = loginResult.getAccessToken();
        // The expiry is passed on as a millisecond timestamp in a string.
        storePendingLogin("Facebook", token.getToken(), Long.toString(token.getExpires().getTime()));
    }

    @Override
    public void onError(FacebookException e) {
        storePendingLogin("Facebook", null, null);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_follow_facebook;
    }

    @Override
    protected boolean isSinglePage() {
        return true;
    }

    protected void startFacebookLogin(){
        // The requested read permissions include user_friends, which the friends list depends on.
        String[] permissionArray = new String[]{"public_profile", "email", "user_friends"};
        List<String> permissions = Arrays.asList(permissionArray);
        LoginManager.getInstance().logInWithReadPermissions(this, permissions);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.loginButton = view.findViewById(R.id.login_facebook);
        loginButton.setOnClickListener(v -> startFacebookLogin());

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data); // to allow to act on the sdk result.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialized and the callback registered before any login can start, so
        // onActivityResult always has a callbackManager to pass results to.
        FacebookSdk.sdkInitialize(getApp().getApplicationContext());
        this.callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(this.callbackManager, this);

        setTitleRes(R.string.page_title_find_friends);
    }

    @Override
    public void onResume() {
        super.onResume();
        processPendingLogin();
    }

    protected void submitFacebookToken(String provider, String token, String expiry){
        final LoadingDialog loadingDialog = new LoadingDialog();
        // The loading dialog stays up until the social login request returns, whatever its result.
        loadingDialog.showDialog(getChildFragmentManager());

        getApp().getUserManager().loginWithSocial(provider, token, expiry, result -> {
            loadingDialog.dismiss();
            if (result.isSuccessful()) {
                // After a successful login the list reloads, and the friends request is retried
                // with the new session.
                refreshNow();
                fetchPage();
            } else {
                showLoginError("Facebook");
            }
        });
    }
}
