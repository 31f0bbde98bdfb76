/*
 * Base for screens that log in with an account picked from another app. A subclass calls
 * startAuthentication, the app controller returns a session cookie through onSession, and the web
 * service authenticates with it. The result is handled at once when the view is active, or held
 * until onResume, so a result arriving while the screen is hidden is not lost. Account listener
 * registration follows onStart and onStop.
 */
package com.ralritec.app.ui.xapp;

import android.os.Bundle;
import android.view.View;

import com.ralritec.R;
import com.ralritec.app.ui.base.SocialInputFragment;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.app.xapp.AccountSessionManager;
import com.ralritec.app.xapp.AccountSessionManager.AppAccount;
import com.ralritec.core.web.AuthenticationResult;

import java.util.List;

public abstract class XAppFragment extends SocialInputFragment implements AccountSessionManager.SessionCallback, AccountSessionManager.AccountListener {
	protected LoadingView loadingView;
	/**
	 * Holds only the latest result received while the view was inactive; a later one replaces it.
	 */
	private AuthenticationResult pendingAuthResult;

	/**
	 * A failed result goes straight to the onRetryRequested hook, the same one the loading view's
	 * retry button calls.
	 */
	private void handleAuthResult(AuthenticationResult result) {
		if (result.isSuccessful()) {
			// Proceed after 1s if still visible
			getView().postDelayed(() -> {
							if (isVisible()) {
								proceedWhenSaved();
							}
						},
					1000);
		} else {
			onRetryRequested();
		}
	}

	/**
	 * To be called from subclass when a foreign account is selected to log in with
	 */
	protected void startAuthentication(AppAccount appAccount) {
		loadingView.setLoadingRes(R.string.xapp_logging_in);
		loadingView.setErrorRes(R.string.xapp_login_failed);
		loadingView.setButtonRes(getRetryButtonRes());
		loadingView.setOnRetryListener(this::onRetryRequested);
		loadingView.setMode(1);

		// Get a session cookie for the selected account and authenticate
		getApp().getAppController().requestSession(appAccount, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (pendingAuthResult != null) {
			// Cleared after handling so the same result is not replayed on the next resume.
			handleAuthResult(pendingAuthResult);
			pendingAuthResult = null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		getApp().getAppController().addListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		getApp().getAppController().removeListener(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		loadingView = view.findViewById(R.id.loading_view);
	}

	@Override
	public void onSession(String cookie) {
		// A null cookie means no session was obtained, so no authentication request is made and
		// only the loading view's mode changes.
		if (cookie != null) {
			// Log in
			getApp().getWebService().forceAuthentication(cookie,
					result -> {
						if (isViewActive() && getView() != null) {
							handleAuthResult(result);
						} else {
							pendingAuthResult = result;
						}
					});
		} else {
			loadingView.setMode(2);
		}
	}

	@Override
	public void onAccountsQueried(List<AppAccount> accounts) {

	}

	@Override
	public void onAccountUpdated(AppAccount account) {

	}

	@Override
	public void onAccountAdded(AppAccount account) {

	}

	private int getRetryButtonRes() {
		return R.string.xapp_login_failed_button;
	}

	/**
	 * Empty by default; subclasses override it to react to a failed login or a retry tap.
	 */
	protected void onRetryRequested() {

	}
}
