/*
 * Login screen that offers email and password sign-in, Facebook and Google sign-in, password
 * reset, and a list of app accounts from XAppAdapter that can each start authentication. When the
 * adapter already holds accounts, that list is shown first. The skip button or a retry animates
 * the list away and reveals the login form. Input binding, validation, saved-credential retrieval
 * and the sign-in flows are inherited from XAppFragment, and authViewModel's loading state drives
 * a loading dialog. onAccountAdded and onAccountUpdated grow or shrink the list.
 */
package com.ralritec.app.ui.auth;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewCompat;

import com.ralritec.R;
import com.ralritec.app.ui.common.dialog.LoadingDialog;
import com.ralritec.app.ui.common.dialog.ResetPasswordDialog;
import com.ralritec.app.ui.xapp.XAppAdapter;
import com.ralritec.app.ui.xapp.XAppFragment;
import com.ralritec.app.xapp.AccountSessionManager;
import com.ralritec.core.models.landingconfig.LandingPageConfig;

public class LoginFragment extends XAppFragment implements View.OnClickListener, XAppAdapter.OnXAppClickListener {
    private XAppAdapter xappAdapter;
    /**
     * One dialog instance is reused for every loading state, shown and dismissed by the observer
     * set up in onActivityCreated.
     */
    private LoadingDialog loadingDialog = new LoadingDialog();

    private View cardView;
    private View loginRootView;
    private View xappRootView;

    /**
     * Header, list and footer share the vertical space of the account panel through the
     * LinearLayout weights set in updateListWeights.
     */
    private View headerView;
    private View listView;
    private View footerView;

    /**
     * Picks one of two layouts by item count. With more than 3 accounts, the list takes all
     * leftover height (height 0, weight 1) while the header and footer wrap their content. With 3
     * or fewer, the list wraps its content and the header and footer split the spare height
     * equally. So 4 accounts give the first layout and 3 give the second. The casts require all
     * three views to sit directly in a LinearLayout.
     */
    private void updateListWeights() {
        ViewGroup.LayoutParams headingParams = headerView.getLayoutParams();
        LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams)headingParams;

        ViewGroup.LayoutParams listParams = listView.getLayoutParams();
        LinearLayout.LayoutParams listLayoutParams = (LinearLayout.LayoutParams)listParams;

        ViewGroup.LayoutParams footerParams = footerView.getLayoutParams();
        LinearLayout.LayoutParams footerLayoutParams = (LinearLayout.LayoutParams)footerParams;

        if (xappAdapter.getItemCount() > 3) {
            headerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            headerParams.weight = 0;

            listLayoutParams.height = 0;
            listLayoutParams.weight = 1;

            footerLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            footerLayoutParams.weight = 0;
        } else {
            headerParams.height = 0;
            headerParams.weight = 1;

            listLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            listLayoutParams.weight = 0;

            footerLayoutParams.height = 0;
            footerLayoutParams.weight = 1;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.page_title_login);
        // Saved credentials are requested only when the arguments set enable_smart_lock to true. A
        // missing Bundle counts as false.
        if (getArguments() != null && getArguments().getBoolean("enable_smart_lock", false)) {
            retrieveSavedCredentials();
        }
        // Created once per fragment instance, so accounts added to it survive when the view is
        // destroyed and recreated.
        xappAdapter = new XAppAdapter(getContext());
        xappAdapter.setOnXAppClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_one_login, container, false);
        RecyclerView xappRecycler = (RecyclerView)rootView.findViewById(R.id.xapp_list);
        xappRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        xappRecycler.setAdapter(xappAdapter);

        LandingPageConfig landingPageConfig = getApp().getSettings().getUiConfiguration();
        String theme = getApp().getSettings().getThemeName();
        // The landing colours apply only when a config exists and the theme name equals the
        // resource entry name of AppTheme_Default.
        boolean isDefaultTheme = getResources().getResourceEntryName(R.style.AppTheme_Default).equals(theme);
        if (landingPageConfig != null && isDefaultTheme) {
            // Color.parseColor throws IllegalArgumentException if the configured colour string is
            // malformed.
            rootView.setBackgroundColor(Color.parseColor(landingPageConfig.getSignUpBackgroundColor()));
            getToolbar().setBackgroundColor(Color.parseColor(landingPageConfig.getSignUpBackgroundColor()));
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the toolbar colour set in onCreateView, so it does not remain after this view is
        // gone.
        getToolbar().setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        cardView = view.findViewById(R.id.card);
        loginRootView = view.findViewById(R.id.login_root);
        xappRootView = view.findViewById(R.id.xapp_root);

        bindInputs(view);

        Button loginButton = (Button) view.findViewById(R.id.login_button);
        Button lostPasswordButton = (Button)view.findViewById(R.id.login_forgot_password);
        Button fbLoginButton = (Button)view.findViewById(R.id.login_facebook);
        Button googleLoginButton = (Button)view.findViewById(R.id.login_google);
        View loginLayout = view.findViewById(R.id.login_layout);

        // Click and focus handlers are wired only when the layout contains login_layout.
        if (loginLayout != null) {
            loginButton.setOnClickListener(this);
            lostPasswordButton.setOnClickListener(this);
            fbLoginButton.setOnClickListener(this);
            googleLoginButton.setOnClickListener(this);
            // Whenever the login container itself gains focus, the soft keyboard is hidden.
            loginLayout.setOnFocusChangeListener((view1, b) -> {
                if (b) {
                    getApp().hideKeyboard();
                }
            });
        }

        headerView = view.findViewById(R.id.xapp_header);
        listView = view.findViewById(R.id.xapp_list);
        footerView = view.findViewById(R.id.xapp_footer);

        view.findViewById(R.id.xapp_skip_button).setOnClickListener(this);
        // The account list starts hidden unless the adapter already holds accounts. animateToLoginForm
        // hides it again after its animation.
        xappRootView.setVisibility(xappAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_button:
                getApp().getAnalyticsTracker().trackAction("welcomepage_signin_signin");
                getApp().getEventsLogger().logEvent("login_signin");
                submitLogin();
                break;
            case R.id.login_forgot_password:
                getApp().getEventsLogger().logEvent("login_forgot_password");
                new ResetPasswordDialog().showDialog(getChildFragmentManager());
                break;
            case R.id.login_facebook:
                getApp().getAnalyticsTracker().trackAction("welcomepage_signin_facebook");
                getApp().getEventsLogger().logEvent("login_facebook");
                loginWithFacebook();
                break;
            case R.id.login_google:
                getApp().getAnalyticsTracker().trackAction("welcomepage_signin_google");
                getApp().getEventsLogger().logEvent("login_google");
                disconnectApiClient();
                launchGoogleSignIn();
                break;
            case R.id.xapp_skip_button:
                animateToLoginForm();
                break;
            case R.id.login_layout:
                getApp().hideKeyboard();
                break;
        }
    }

    @Override
    protected void onAuthComplete() {
        // When from_unauthenticated is set, the session is reloaded first, so isLoggedIn below
        // reads the reloaded session.
        if (getArguments() != null && getArguments().getBoolean("from_unauthenticated")) {
            getApp().getUserManager().reloadSession();
        }
        if (getApp().getUserManager().isLoggedIn()) {
            authViewModel.startCredentialSignIn();
        }
    }

    @Override
    protected void onSavedCredentialPicked(String email, String password) {
        // Only the email is filled in; the picked password is not put into the form.
        emailInput.setText(email);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Bound to the view lifecycle, so the observer is removed with the view. Status 1 shows
        // the dialog and any other value dismisses it.
        authViewModel.getLoadingState().observe(getViewLifecycleOwner(), status -> {
            if (status == 1) {
                loadingDialog.showDialog(getChildFragmentManager());
            } else {
                loadingDialog.dismiss();
            }
        });
    }

    private void submitLogin() {
        if (!validateAll()) {
            return;
        }
        // validateAll has already passed at this point. Both values are trimmed, so spaces at
        // either end of the password are removed as well.
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        authViewModel.loginWithEmail(email, password, null);
    }

    private void animateToLoginForm() {
        // Both panels move by a tenth of the account panel's height. For a 600 px panel that is 60
        // px: the panel slides up 60 px while the form rises from 60 px below into place, both
        // over 300 ms.
        int verticalOffset = xappRootView.getHeight() / 10;

        ViewPropertyAnimatorCompat animation = ViewCompat.animate(xappRootView);
        animation.setDuration(300);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.alpha(0);
        animation.translationY(-verticalOffset);
        // The account panel leaves the layout only after its fade ends, so it keeps its space
        // while it animates.
        animation.withEndAction(() -> xappRootView.setVisibility(View.GONE));
        animation.start();

        // The form is made transparent and offset before it becomes visible, so its first frame
        // does not appear at full opacity.
        loginRootView.setAlpha(0);
        loginRootView.setTranslationY(verticalOffset);
        loginRootView.setVisibility(View.VISIBLE);

        ViewPropertyAnimatorCompat toShow = ViewCompat.animate(loginRootView);
        toShow.setDuration(300);
        toShow.setInterpolator(new DecelerateInterpolator());
        toShow.alpha(1);
        toShow.translationY(0);
        toShow.start();
    }

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }

    @Override
    public float getToolbarElevation() {
        return 0;
    }

    @Override
    public void applyTopMargin(int containerHeight) {
        super.applyTopMargin(containerHeight);

        if (cardView != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)cardView.getLayoutParams();
            // Sets the card's top margin to a fixed dimension whatever containerHeight is, and
            // only once the view exists.
            params.topMargin = getResources().getDimensionPixelOffset(R.dimen.login_vertical_margin);
        }
    }

    @Override
    protected String getImpressionKey() {
        return "SigninPage";
    }

    @Override
    public void onXAppClick(AccountSessionManager.AppAccount account, int status) {
        // status is ignored, so any tapped account starts authentication.
        startAuthentication(account);
    }

    @Override
    public void onAccountAdded(AccountSessionManager.AppAccount account) {
        // Weights are recomputed after each addition, since the count may cross 3. The panel is
        // shown even if it was hidden when the view was created.
        xappAdapter.addItem(account);
        updateListWeights();
        xappRootView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onRetryRequested() {
        animateToLoginForm();
    }

    @Override
    public void onAccountUpdated(AccountSessionManager.AppAccount newAccount) {
        // An updated account is removed from the list if it is present. An unknown account, with
        // index -1, is ignored.
        int index = xappAdapter.indexOf(newAccount);
        if (index != -1) {
            xappAdapter.removeItem(index);
        }
    }
}
