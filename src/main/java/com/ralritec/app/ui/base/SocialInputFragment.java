/*
 * Adds sign-in through saved credentials, Google Sign-In and Facebook Login to the form handling
 * of InputFragment, with the server calls made through AuthViewModel. onCreate builds the Facebook
 * callback manager and an auto-managed GoogleApiClient; onActivityCreated wires the view model's
 * result LiveData to navigation, credential saving and error dialogs. Social and picked-credential
 * results arrive in onActivityResult or the Facebook callbacks and are parked in pending fields,
 * then submitted from onResume. Saving a password can itself open a screen, so credentialSaving
 * and resumeSavePending hold back onAuthComplete until that save finishes.
 */
package com.ralritec.app.ui.base;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProviders;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.ralritec.R;
import com.ralritec.app.theme.CountryFlags;
import com.ralritec.app.ui.common.dialog.ActivateAccountDialog;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.ui.onboarding.AuthViewModel;
import com.ralritec.app.ui.onboarding.CountrySelectorFragment;
import com.ralritec.core.models.User;
import com.ralritec.core.web.AuthenticationResult;
import com.ralritec.core.web.ServiceError;

import java.util.Arrays;
import java.util.Set;

public abstract class SocialInputFragment extends InputFragment implements GoogleApiClient.OnConnectionFailedListener, FacebookCallback<LoginResult>
{
	/**
	 * Static and incremented for each fragment created, giving every auto-managed client its own
	 * client id within the activity.
	 */
	private static int connectionRequestCode;
	
	private CallbackManager callbackManager;
	private GoogleApiClient apiClient;
	/**
	 * With a token, the detail is sent as the third argument to loginWithSocial (Facebook's expiry
	 * in milliseconds, or "token_id" for Google); without one it names the failure.
	 */
	private String pendingToken, pendingDetail, pendingProvider;
	private Credential pendingCredential;
	/**
	 * onCancel treats a Facebook cancel as the email-required case only when the latest activity
	 * result was RESULT_OK.
	 */
	private int lastResultCode;
	/**
	 * credentialSaving is true while a save or its resolution screen is in progress;
	 * resumeSavePending records that onAuthComplete was asked for meanwhile and must run when
	 * saving ends.
	 */
	private boolean resumeSavePending, credentialResolutionPending, credentialSaving;
	
	public AuthViewModel authViewModel;
	
	private void submitLogin(String email, String password, Credential credential)
	{
		authViewModel.loginWithEmail(email, password, credential);
	}
	
	private void submitSocialLogin(String id, String token, String error)
	{
		authViewModel.loginWithSocial(id, token, error);
	}
	
	/**
	 * Runs from onResume and clears all three fields afterwards, so each result is sent once. A
	 * provider with a token goes to loginWithSocial, without one to handleSocialFailure.
	 */
	private void pushPendingSocial()
	{
		if (pendingProvider != null)
		{
			if (pendingToken != null)
			{
				submitSocialLogin(pendingProvider, pendingToken, pendingDetail);
			}
			else
			{
				handleSocialFailure(pendingDetail);
			}
			
			pendingProvider = pendingToken = pendingDetail = null;
		}
	}
	
	private void pushPendingCredential()
	{
		if (pendingCredential != null)
		{
			submitLogin(pendingCredential.getId(), pendingCredential.getPassword(), pendingCredential);
			pendingCredential = null;
		}
	}
	
	private void storePendingSocial(String provider, String token, String detail)
	{
		// Ensures a tokenless result has a non-null detail, since handleSocialFailure calls equals
		// on it; e.g. onError stores (Facebook, null, null), which becomes "unknown" and shows the
		// unknown-error dialog.
		if (token == null && detail == null)
		{
			detail = "unknown";
		}
		
		pendingProvider = provider;
		pendingToken = token;
		pendingDetail = detail;
	}
	
	private void handleGoogleSignIn(GoogleSignInResult result)
	{
		// An unsuccessful Google result stores nothing, so no message appears.
		if (result.isSuccess())
		{
			storePendingSocial("google", result.getSignInAccount().getIdToken(), "token_id");
		}
	}
	
	private void showLoginError(AuthenticationResult result)
	{
		ServiceError error = result.getError();
		
		// Fault 128 gets its own dialog text; NO_CONNECTION is compared by identity with a shared
		// constant.
		if (error.hasFault(128))
		{
			MessageDialog.create(getContext(), R.string.login_error_popup_title, R.string.error_social_conflict, R.string.action_ok).showDialog(getChildFragmentManager());
		}
		else if (error == ServiceError.NO_CONNECTION)
		{
			MessageDialog.showNoConnectionError(getContext(), getChildFragmentManager());
		}
		else
		{
			MessageDialog.showUnknownError(getContext(), getChildFragmentManager());
		}
	}
	
	private void handleSocialFailure(String detail)
	{
		if (detail.equals("fb_email_required"))
		{
			MessageDialog.createWithOptions(getContext(), R.string.fb_email_required_title, R.string.fb_email_required_message, R.string.action_retry, R.string.action_cancel, which -> {
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					loginWithFacebook();
				}
			}).showDialog(getChildFragmentManager());
		}
		else
		{
			MessageDialog.showUnknownError(getContext(), getChildFragmentManager());
		}
	}
	
	private void handleCredentialStatus(Status status)
	{
		// Only codes 6 and 4 lead anywhere; any other failed status is dropped without a message.
		switch (status.getStatusCode())
		{
			// resolution required
			case 6:
				try
				{
					// The flag is set only after the screen has started; its result returns to
					// onActivityResult as request 1421.
					startIntentSenderForResult(status.getResolution().getIntentSender(), 1421, null, 0, 0, 0, null);
					credentialResolutionPending = true;
				}
				catch (Exception e)
				{
				}
				break;
			
			// sign-in required: offer the hint picker instead
			case 4:
				// Subclasses return false from isHintAllowed to skip the hint picker.
				if (!isHintAllowed())
				{
					return;
				}
				
				HintRequest.Builder requestBuilder = new HintRequest.Builder();
				
				CredentialPickerConfig.Builder pickerBuilder = new CredentialPickerConfig.Builder();
				pickerBuilder.setShowCancelButton(true);
				
				requestBuilder.setHintPickerConfig(pickerBuilder.build());
				requestBuilder.setEmailAddressIdentifierSupported(true);
				requestBuilder.setAccountTypes("https://accounts.google.com");
				
				HintRequest request = requestBuilder.build();
				PendingIntent pending = Auth.CredentialsApi.getHintPickerIntent(apiClient, request);
				
				try
				{
					// The chosen hint returns as request 1422 and is passed on to
					// onSavedCredentialPicked.
					startIntentSenderForResult(pending.getIntentSender(), 1422, null, 0, 0, 0, null);
				}
				catch (Exception ignored)
				{
				}
				break;
		}
	}
	
	private void deleteSavedCredential(Credential credential)
	{
		// Used when a login fails with fault 1, removing the saved credential that login used.
		Auth.CredentialsApi.delete(apiClient, credential);
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
	}
	
	protected boolean isHintAllowed()
	{
		return true;
	}
	
	protected void onSavedCredentialPicked(String email, String password)
	{
	}
	
	protected void launchGoogleSignIn()
	{
		Intent intent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
		// The result returns through onActivityResult as request 1411.
		startActivityForResult(intent, 1411);
	}
	
	protected void loginWithFacebook()
	{
		String[] perms = {"public_profile", "email", "user_friends"};
		LoginManager lm = LoginManager.getInstance();
		// The result reaches callbackManager through onActivityResult, which then calls onSuccess,
		// onCancel or onError on this fragment.
		lm.logInWithReadPermissions(this, Arrays.asList(perms));
	}
	
	protected boolean isCredentialResolutionPending()
	{
		return credentialResolutionPending;
	}
	
	public void navigateAfterLogin()
	{
		// A logged-in profile whose country code has no known country name goes to the country
		// selector first; otherwise the page is popped.
		if (getApp().isUserLoggedIn() && !CountryFlags.hasCountryName(requireContext(), getApp().getUserManager().getProfile().getCountryCode()))
		{
			replaceWithPage(CountrySelectorFragment.class);
		}
		else
		{
			goBack();
		}
	}
	
	protected void proceedAfterAuth()
	{
		proceedWhenSaved();
	}
	
	protected void onAuthComplete()
	{
	}
	
	protected void retrieveSavedCredentials()
	{
		CredentialRequest.Builder requestBuilder = new CredentialRequest.Builder();
		
		CredentialPickerConfig.Builder pickerBuilder = new CredentialPickerConfig.Builder();
		pickerBuilder.setShowAddAccountButton(false);
		pickerBuilder.setShowCancelButton(true);
		
		requestBuilder.setCredentialPickerConfig(pickerBuilder.build());
		requestBuilder.setPasswordLoginSupported(true);
		
		CredentialRequest request = requestBuilder.build();
		
		// A successful request with a password credential (no account type) logs in at once; a
		// failed request goes to handleCredentialStatus, which may open a picker.
		Auth.CredentialsApi.request(apiClient, request).setResultCallback(task -> {
			if (task.getStatus().isSuccess())
			{
				Credential credential = task.getCredential();
				
				if (credential != null && credential.getAccountType() == null)
				{
					submitLogin(credential.getId(), credential.getPassword(), credential);
				}
			}
			else
			{
				handleCredentialStatus(task.getStatus());
			}
		});
	}
	
	protected boolean shouldOfferActivation()
	{
		return true;
	}
	
	protected boolean shouldSaveCredentials()
	{
		return true;
	}
	
	protected void disconnectApiClient()
	{
		if (apiClient.isConnected())
		{
			apiClient.disconnect();
		}
	}
	
	/**
	 * With the client disconnected nothing is saved and credentialSaving stays false, so
	 * proceedWhenSaved continues at once.
	 */
	protected void saveCredentials(User user, String password)
	{
		if (!apiClient.isConnected())
		{
			return;
		}
		
		credentialSaving = true;
		Credential.Builder builder = new Credential.Builder(user.getEmail());
		builder.setName(user.getName());
		builder.setPassword(password);
		
		if (user.getAvatarUrl() != null)
		{
			builder.setProfilePictureUri(Uri.parse(user.getAvatarUrl()));
		}
		
		// The flag is cleared and set again only while a resolution screen (request 1423) is open;
		// otherwise a deferred onAuthComplete runs here, and if the screen opened,
		// onActivityResult runs it when 1423 returns.
		Auth.CredentialsApi.save(apiClient, builder.build()).setResultCallback(task -> {
			credentialSaving = false;
			Status status = task.getStatus();
			
			if (!status.isSuccess() && status.hasResolution())
			{
				try
				{
					credentialSaving = true;
					status.startResolutionForResult(getActivity(), 1423);
				}
				catch (Exception e)
				{
					credentialSaving = false;
				}
			}
			
			if (resumeSavePending && !credentialSaving)
			{
				resumeSavePending = false;
				onAuthComplete();
			}
		});
	}
	
	/**
	 * Example: login succeeds, saveCredentials sets the flag, so this only marks
	 * resumeSavePending; the save callback or the 1423 result later calls onAuthComplete once.
	 */
	protected void proceedWhenSaved()
	{
		if (credentialSaving)
		{
			resumeSavePending = true;
		}
		else
		{
			onAuthComplete();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Observers use the view lifecycle owner, so they stop delivering when the view is
		// destroyed.
		authViewModel = ViewModelProviders.of(this).get(AuthViewModel.class);
		authViewModel.getSmartLockCompleted().observe(getViewLifecycleOwner(), success -> navigateAfterLogin());
		
		authViewModel.getSocialLoginResult().observe(getViewLifecycleOwner(), result -> {
			if (result.isSuccessful())
			{
				proceedAfterAuth();
			}
			else
			{
				showLoginError(result);
			}
		});
		
		authViewModel.getLoginResult().observe(getViewLifecycleOwner(), result -> {
			if (result.isSuccessful())
			{
				if (shouldSaveCredentials())
				{
					// saveCredentials runs before proceedWhenSaved so the flag is already set when
					// proceedWhenSaved checks it.
					saveCredentials(result.getUser(), authViewModel.getPassword());
				}
				
				proceedWhenSaved();
			}
			else
			{
				ServiceError error = result.getError();
				
				// Operation faults are tried in order: fault 1 deletes the used saved credential
				// and shows the wrong-credentials dialog, fault 2 offers activation, then
				// applyServiceErrors; each that handles the error returns early. Anything left
				// falls through to the connection or unknown-error dialog.
				if (error.isOperationFault())
				{
					if (error.hasFault(1))
					{
						if (authViewModel.getCredential() != null)
						{
							deleteSavedCredential(authViewModel.getCredential());
						}
						
						MessageDialog.create(getContext(), R.string.login_error_popup_title, R.string.error_wrong_credentials, R.string.action_ok).showDialog(getChildFragmentManager());
						return;
					}
					
					if (shouldOfferActivation() && error.hasFault(2))
					{
						ActivateAccountDialog dialog = new ActivateAccountDialog();
						dialog.setCredentials(authViewModel.getEmail(), authViewModel.getPassword());
						dialog.setResultListener(result1 -> {
							// Result 1 continues as after a successful login; 2 repeats the login
							// with the same email, password and credential; other values do
							// nothing.
							switch (result1)
							{
								case 1:
									proceedWhenSaved();
									break;
								
								case 2:
									submitLogin(authViewModel.getEmail(), authViewModel.getPassword(), authViewModel.getCredential());
									break;
							}
						});
						
						dialog.showDialog(getChildFragmentManager());
						return;
					}
					
					if (applyServiceErrors(error))
					{
						return;
					}
				}
				
				if (error == ServiceError.NO_CONNECTION)
				{
					MessageDialog.showNoConnectionError(getContext(), getChildFragmentManager());
				}
				else
				{
					MessageDialog.showUnknownError(getContext(), getChildFragmentManager());
				}
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		lastResultCode = resultCode;
		// Every result is forwarded to the Facebook callback manager, whatever its request code.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				case 1411:
					GoogleSignInResult signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
					handleGoogleSignIn(signInResult);
					break;
				
				case 1422:
					Credential extra = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
					
					if (extra != null)
					{
						onSavedCredentialPicked(extra.getId(), extra.getName());
					}
					break;
				
				case 1421:
					Credential credential = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
					
					// Only password credentials are kept; onResume, which follows this callback,
					// submits them.
					if (credential != null && credential.getAccountType() == null)
					{
						pendingCredential = credential;
					}
					break;
			}
		}
		
		// The save resolution ends on either OK or cancel, so both clear the flag and release a
		// deferred onAuthComplete.
		if ((resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) && requestCode == 1423)
		{
			credentialSaving = false;
			
			if (resumeSavePending)
			{
				resumeSavePending = false;
				onAuthComplete();
			}
		}
	}
	
	@Override
	public void onCancel()
	{
		if (lastResultCode == Activity.RESULT_OK)
		{
			storePendingSocial("Facebook", null, "fb_email_required");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, this);
		
		GoogleSignInOptions.Builder optionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
		optionsBuilder.requestId();
		optionsBuilder.requestIdToken(getString(R.string.server_client_id));
		optionsBuilder.requestEmail();
		GoogleSignInOptions gso = optionsBuilder.build();
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(requireContext());
		builder.addOnConnectionFailedListener(this);
		builder.addApi(Auth.GOOGLE_SIGN_IN_API, gso);
		builder.addApi(Auth.CREDENTIALS_API);
		builder.enableAutoManage(requireActivity(), ++connectionRequestCode, this);
		apiClient = builder.build();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Releases the client built in onCreate, detaching it from the activity's automatic
		// management first.
		apiClient.stopAutoManage(requireActivity());
		apiClient.disconnect();
	}
	
	@Override
	public void onError(FacebookException error)
	{
		storePendingSocial("Facebook", null, null);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		pushPendingSocial();
		pushPendingCredential();
	}
	
	@Override
	public void onSuccess(LoginResult loginResult)
	{
		AccessToken token = loginResult.getAccessToken();
		Set<String> declined = token.getDeclinedPermissions();
		
		// A declined email permission discards the token and queues the email-required retry
		// dialog; otherwise the token and its expiry in milliseconds are queued for onResume.
		if (declined.contains("email"))
		{
			storePendingSocial("Facebook", null, "fb_email_required");
		}
		else
		{
			storePendingSocial("Facebook", token.getToken(), Long.toString(token.getExpires().getTime()));
		}
	}
}
