/*
 * Runs the registration screen: it validates and submits an email, password and name through
 * authViewModel, and starts Google or Facebook sign-in from the social buttons. It observes the
 * sign-up result and the loading state, and shows a loading dialog or error dialogs. onCreate
 * reads the arguments first, because onActivityCreated relies on onboardingFlow and pageData to
 * apply the onboarding title, back icon and message, and to follow the shared navigator's events.
 * After sign-in, navigateAfterLogin chooses between the country selector, the next onboarding page
 * and the home page.
 */
package com.ralritec.app.ui.auth;

import android.graphics.Color;
import android.os.Bundle;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralritec.R;
import com.ralritec.app.theme.CountryFlags;
import com.ralritec.app.ui.base.SocialInputFragment;
import com.ralritec.app.ui.common.dialog.LoadingDialog;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.ui.onboarding.CountrySelectorFragment;
import com.ralritec.app.ui.onboarding.OnboardingNavigator;
import com.ralritec.core.models.experiment.PageData;
import com.ralritec.core.models.landingconfig.LandingPageConfig;
import com.ralritec.core.web.ServiceError;

import java.util.TimeZone;

public class RegisterFragment extends SocialInputFragment implements View.OnClickListener {
    private TextView messageView;
    private View cardView;
    private boolean onboardingFlow = false;
    /**
     * Obtained from the App singleton when the fragment is constructed, so every RegisterFragment
     * steps the same onboarding state.
     */
    private OnboardingNavigator onboardingFlowController = getApp().getOnboardingState();
    private PageData pageData = null;
    private LoadingDialog loadingDialog = new LoadingDialog();

    /**
     * Shifts the stored register date by the default zone's offset, round-trips it through Time
     * (second precision), and reports whether fewer than 60000 ms separate that value from now.
     * With a zero offset, a date about 30000 ms old gives roughly 30000 < 60000, which is true; a
     * missing date gives false.
     */
    private boolean isLoginTimestampRecent() {
        if (getApp().getUserManager().getRegisterDate() == null) {
            return false;
        }
        long timestamp = getApp().getUserManager().getRegisterDate().getTime();
        Time loginTime = new Time();
        long localMilliseconds =  timestamp + TimeZone.getDefault().getOffset(timestamp);
        loginTime.set(localMilliseconds);
        long serverMilliseconds = loginTime.toMillis(true);
        long now = System.currentTimeMillis();
        return now - serverMilliseconds < 60000;
    }

    private void submitForm() {
        // Fails validation without calling the view model; the trimmed values go out in email,
        // password, name order.
        if (!validateAll()) return;
        String passwordText = passwordInput.getText().toString().trim();
        String emailText = emailInput.getText().toString().trim();
        String nameText = nameInput.getText().toString().trim();
        authViewModel.signUpWithEmail(emailText, passwordText, nameText);
    }

    @Override
    public void navigateAfterLogin() {
        // Checks run in priority order: a logged-in profile whose country code has no known name
        // replaces this page with the country selector, flagged as onboarding. An onboarding
        // registration within the last minute advances the flow. Anything else returns home.
        if (getApp().isUserLoggedIn() && !CountryFlags.hasCountryName(requireContext(), getApp().getUserManager().getProfile().getCountryCode())) {
            Bundle args = new Bundle();
            args.putBoolean("arg_onboarding_flow", true);
            navigateToPageReplacing(CountrySelectorFragment.class, args);
        } else if (onboardingFlow && isLoginTimestampRecent()) {
            onboardingFlowController.showNextPage();
        } else {
            goBack();
        }
    }

    @Override
    protected void onSavedCredentialPicked(String email, String password) {
        super.onSavedCredentialPicked(email, password);
        emailInput.setText(email);
        nameInput.setText(password);
    }

    @Override
    protected void onAuthComplete() {
        // With the "unauthenticated" argument, the app lifecycle state is cleared and the
        // navigation target is forced to 0; the ad manager is reset only if the target was
        // something else before.
        if (getArguments() != null && getArguments().getBoolean("unauthenticated")) {
            getApp().clearLifecycleState();
            int tab = getApp().getNavigationTarget();
            if (tab != 0)  {
                getApp().getAdManager().reset();
            }
            getApp().setNavigationTarget(0);
        }
        // Credential sign-in starts only once the user manager reports a login.
        if (getApp().getUserManager().isLoggedIn()) {
            authViewModel.startCredentialSignIn();
        }
    }

    @Override
    public boolean onBackPressed() {
        if (onboardingFlow) {
            // A null page or a null flag counts as a visible back button. Stepping back lowers the
            // shared page index before the default handling. A hidden back button consumes the
            // press by returning true.
            if (pageData == null || pageData.getShowBackBtn() == null || pageData.getShowBackBtn()) {
                // Step back to the previous onboarding page
                onboardingFlowController.setPageIndex(onboardingFlowController.getPageIndex() - 1);
            } else {
                return true;
            }
        }
        return super.onBackPressed();
    }

    @Override
    public void applyTopMargin(int margin) {
        super.applyTopMargin(margin);
        // The margin argument is ignored; the dimension resource is used instead. cardView must
        // already be set and carry MarginLayoutParams, which is why onViewCreated assigns it
        // before calling super.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
        params.topMargin = getResources().getDimensionPixelOffset(R.dimen.login_vertical_margin);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        authViewModel.getSignupResult().observe(getViewLifecycleOwner(), result -> {
            // On success the view model's password is stored with the new user before moving on.
            // Operation faults go first to applyServiceErrors, and a true result means they were
            // shown on the form. Everything else gets the generic error dialog.
            if (result.isSuccessful()) {
                saveCredentials(result.getUser(), authViewModel.getPassword());
                proceedWhenSaved();
            } else {
                if (result.getError().isOperationFault()) {
                    ServiceError apiError = result.getError();
                    if (apiError.isOperationFault()) {
                        if (applyServiceErrors(apiError)) {
                            return;
                        }

                        MessageDialog.showUnknownError(getContext(), getChildFragmentManager());
                    }
                } else {
                    MessageDialog.showUnknownError(getContext(), getChildFragmentManager());
                }
            }
        });

        authViewModel.getLoadingState().observe(getViewLifecycleOwner(), loginState -> {
            // Value 1 shows the loading dialog; any other value dismisses it.
            if (loginState == 1) {
                loadingDialog.showDialog(getChildFragmentManager());
            } else {
                loadingDialog.dismiss();
            }
        });

        if (onboardingFlow && onboardingFlowController.hasOnboardingPages()) {
            // Each navigator event opens its destination and then finishes the hosting activity.
            onboardingFlowController.getNavigationEvents().observe(getViewLifecycleOwner(), flowResult -> {
                navigateToPageWithBundle(flowResult.getDestination(), flowResult.getBundle());
                getActivity().finish();
            });

            if (pageData != null) {
                if (pageData.getTitle() != null) setTitle(pageData.getTitle());
                // Only an explicit false removes the toolbar's navigation icon.
                if (pageData.getShowBackBtn() != null && !pageData.getShowBackBtn()) getToolbar().setNavigationIcon(null);
                if (pageData.getMessage() != null) {
                    messageView.setText(pageData.getMessage());
                    messageView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_google:
                getApp().getAnalyticsTracker().trackAction("welcomepage_signup_google");
                getApp().getEventsLogger().logEvent("register_google");
                // The API client is disconnected before the Google flow is launched.
                disconnectApiClient();
                launchGoogleSignIn();
                break;
            case R.id.login_facebook:
                getApp().getAnalyticsTracker().trackAction("welcomepage_signup_facebook");
                getApp().getEventsLogger().logEvent("register_facebook");
                loginWithFacebook();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleRes(R.string.page_title_register);
        if (getArguments() != null) {
            // Smart Lock credentials are fetched only when the caller opts in.
            if (getArguments().getBoolean("enable_smart_lock", false)) {
                retrieveSavedCredentials();
            }
            onboardingFlow = getArguments().getBoolean("arg_onboarding_flow", false);
            pageData = getArguments().getParcelable("arg_flow_data");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_one_register, container, false);
        LandingPageConfig config = getApp().getSettings().getUiConfiguration();
        String themeName = getApp().getSettings().getThemeName();
        // Landing-config colours are applied only when the current theme name matches the resource
        // entry name of AppTheme_Default. They tint both the page and the shared toolbar.
        boolean mainTheme = getResources().getResourceEntryName(R.style.AppTheme_Default).equals(themeName);
        if (config != null && mainTheme) {
            view.setBackgroundColor(Color.parseColor(config.getSignUpBackgroundColor()));
            getToolbar().setBackgroundColor(Color.parseColor(config.getSignUpBackgroundColor()));
        }

        messageView = view.findViewById(R.id.message);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The toolbar belongs to the activity, so the tint from onCreateView is undone here.
        getToolbar().setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        bindInputs(view);

        cardView = view.findViewById(R.id.card);
        Button loginButton = view.findViewById(R.id.register_button);

        loginButton.setOnClickListener(v -> {
            // The signup action is tracked only without an impression key, while the register
            // event is logged on every tap.
            String impressionKey = getArguments() == null ? null : getArguments().getString("impression_key");
            if (impressionKey == null) {
                getApp().getAnalyticsTracker().trackAction("welcomepage_signup_signup");
            }
            getApp().getEventsLogger().logEvent("register_signup");
            submitForm();
        });

        Button facebook = view.findViewById(R.id.login_facebook);
        Button google = view.findViewById(R.id.login_google);
        facebook.setOnClickListener(this);
        google.setOnClickListener(this);

        TextView termsText = view.findViewById(R.id.accept_terms_text);
        termsText.setMovementMethod(LinkMovementMethod.getInstance());

        // Runs last because AppFragment.onViewCreated calls applyTopMargin in landscape, which
        // reads cardView.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected String getImpressionKey() {
        String impressionKey = getArguments() == null ? null : getArguments().getString("impression_key");
        // An impression key "abc" yields "SignupPromptPage_abc"; a missing or empty key falls back
        // to the superclass.
        if (impressionKey != null && !impressionKey.isEmpty()) {
            return "SignupPromptPage_" + impressionKey;
        }
        return super.getImpressionKey();
    }

    @Override
    public boolean shouldShowToolbar() {
        // This page hides the toolbar, sets no elevation, and switches off activation and
        // credential saving.
        return false;
    }

    @Override
    public float getToolbarElevation() {
        return 0;
    }

    @Override
    protected boolean shouldOfferActivation() {
        return false;
    }

    @Override
    protected boolean shouldSaveCredentials() {
        return false;
    }
}
