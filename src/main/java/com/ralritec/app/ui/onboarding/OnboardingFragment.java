/*
 * Shows the welcome screen: a looping carousel of feature pages with page dots, plus register,
 * login and login-different buttons. When no user is logged in, the view first asks the app
 * controller for accounts, and onAccountsQueried picks the one with the most session IDs and
 * offers the login button as continuing with it. Logging in with that account shows an animated
 * user card and starts authentication in the parent class; when authentication completes and a
 * user is logged in, the card is filled from the user manager and credential sign-in starts.
 * setLoadingState switches the whole screen between the button layout and the user card.
 */
package com.ralritec.app.ui.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralritec.R;
import app.bundle.BundleBuilder;
import com.ralritec.app.ui.auth.LoginFragment;
import com.ralritec.app.ui.auth.RegisterFragment;
import com.ralritec.app.ui.xapp.XAppFragment;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.app.xapp.AccountSessionManager;

import java.util.ArrayList;
import java.util.List;

public class OnboardingFragment extends XAppFragment implements View.OnClickListener {
    private ViewPager viewPager;
    private LinearLayout dotContainer;

    private Button loginButton;
    private Button registerButton;
    private Button loginDifferentButton;
    /**
     * Account offered by the login button; stays null until onAccountsQueried finds one with at
     * least one session ID, and decides whether login shows the card or opens the login page.
     */
    private AccountSessionManager.AppAccount selectedAccount;
    /**
     * Set when login starts with the found account; onRetryRequested only restores the buttons
     * while this is true.
     */
    private boolean pendingLogin;

    private View userContainer;
    private AvatarDraweeView avatarView;
    private TextView userNameView;

    /**
     * Advances the carousel one position; it is rescheduled 5 seconds after each middle-page
     * selection, so a manual swipe also restarts the countdown.
     */
    private Runnable autoScrollRunnable;

    private void restoreSavedUser() {
        // Only a logged-in user is restored; otherwise the screen is left as it is.
        if (getApp().getUserManager().isLoggedIn()) {
            setLoadingState(true);
            showSavedUser();
        }
    }

    private void showSavedUser() {
        userNameView.setText(getApp().getUserManager().getUserName());
        avatarView.setName(getApp().getUserManager().getUserName());
        avatarView.setImageURI(getApp().getUserManager().getAvatarUrl());

        loadingView.setErrorRes(R.string.error_unknown_text);
        // Retry repeats this whole step, refilling the card and starting credential sign-in again.
        loadingView.setOnRetryListener(this::showSavedUser);
        loadingView.setMode(1);

        authViewModel.startCredentialSignIn();
    }

    private void animateUserCard(AccountSessionManager.AppAccount account) {
        // Authentication starts first; the override below also fills the card with this account's
        // name and avatar.
        startAuthentication(account);

        userContainer.setVisibility(View.GONE);
        // The card starts 200 pixels lower and fully transparent, then slides up and fades in over
        // 300 ms with a decelerating curve.
        userContainer.setTranslationY(200f);
        userContainer.setAlpha(0f);
        ViewPropertyAnimatorCompat animator = ViewCompat.animate(userContainer);
        animator.alpha(1f);
        animator.translationY(0f);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(300);
        animator.start();
        userContainer.setVisibility(View.VISIBLE);
    }

    private void startAccountSearch() {
        // onAccountsQueried later resets the loading view and brings back the buttons hidden here.
        getApp().getAppController().queryAccounts();

        loadingView.setLoadingRes(R.string.xapp_searching_accounts);
        loadingView.setMode(1);
        registerButton.setVisibility(View.INVISIBLE);
        registerButton.setClickable(false);
        loginButton.setVisibility(View.INVISIBLE);
        loginButton.setClickable(false);
        loginDifferentButton.setVisibility(View.INVISIBLE);
        loginDifferentButton.setClickable(false);
    }

    private void setLoadingState(boolean restoring) {
        // True hides the buttons, carousel and dots and shows the user card; false does the
        // reverse and resets the loading view to mode 0, while true leaves the loading view mode
        // unchanged. The login-different button also stays hidden while no account is selected.
        registerButton.setClickable(!restoring);
        loginButton.setClickable(!restoring);
        loginDifferentButton.setClickable(!restoring);
        registerButton.setVisibility(restoring ? View.GONE : View.VISIBLE);
        loginButton.setVisibility(restoring ? View.GONE : View.VISIBLE);
        viewPager.setVisibility(restoring ? View.GONE : View.VISIBLE);
        dotContainer.setVisibility(restoring ? View.GONE : View.VISIBLE);
        loginDifferentButton.setVisibility(restoring || selectedAccount == null ? View.GONE : View.VISIBLE);
        userContainer.setVisibility(restoring ? View.VISIBLE : View.GONE);

        if (!restoring) {
            loadingView.setMode(0);
        }
    }

    @Override
    public void onAccountsQueried(List<AccountSessionManager.AppAccount> accounts) {
        loadingView.setMode(0);
        // An empty list goes through onRetryRequested, which only acts for a pending login; the
        // loop below then finds nothing and the buttons are restored anyway.
        if (accounts.size() == 0) {
            onRetryRequested();
        }

        // decide which one is the primary account
        AccountSessionManager.AppAccount primaryAccount = null;
        // The strict greater-than means an account with no session IDs is never chosen and a tie
        // keeps the earlier account; for counts 2, 3, 3 the second account wins.
        int highestMaps = 0;
        for (AccountSessionManager.AppAccount acc : accounts) {
            if (acc.getSessionIds().size() > highestMaps) {
                highestMaps = acc.getSessionIds().size();
                primaryAccount = acc;
            }
        }

        loadingView.setLoadingRes(-1);
        // This runs before selectedAccount is updated, so the login-different button is made
        // visible explicitly below once an account is chosen.
        setLoadingState(false);
        // The login button text is replaced with the format string holding the chosen account's
        // name.
        if (primaryAccount != null) {
            // update the login button message
            loginButton.setText(getString(R.string.onboarding_continue_format, primaryAccount.getName()));

            selectedAccount = primaryAccount;
            loginDifferentButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onAuthComplete() {
        restoreSavedUser();
    }

    @Override
    protected void startAuthentication(AccountSessionManager.AppAccount account) {
        super.startAuthentication(account);

        // fill out the account info
        userNameView.setText(account.getName());
        avatarView.setName(account.getName());
        avatarView.setImageURI(account.getAvatarUrl());
    }

    @Override
    protected void onRetryRequested() {
        // Only a pending login with the found account gets its buttons back; otherwise nothing
        // changes.
        if (pendingLogin)
            setLoadingState(false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.register_button:
                getApp().getEventsLogger().logEvent("open_register_page");
                getApp().getAnalyticsTracker().trackAction("welcomepage_welcome_getstarted");

                BundleBuilder builder = new BundleBuilder();
                // The "enable_smart_lock" flag is true only when no credential resolution is
                // pending.
                builder.putBoolean("enable_smart_lock", !isCredentialResolutionPending());
                navigateToPageWithBundle(RegisterFragment.class, builder.getBundle());
                break;

            case R.id.login_button:
                if (selectedAccount != null) {
                    setLoadingState(true);
                    pendingLogin = true;
                    // The break sits inside the if; without a selected account control falls
                    // through to the login_different case and opens the login page.
                    animateUserCard(selectedAccount);
                    break;
                }
                // no account found, fall through to the full login page

            case R.id.login_different_button:
                // show the full login page
                getApp().getEventsLogger().logEvent("open_login_page");
                getApp().getAnalyticsTracker().trackAction("welcomepage_welcome_signin");

                builder = new BundleBuilder();
                builder.putBoolean("enable_smart_lock", !isCredentialResolutionPending());
                navigateToPageWithBundle(LoginFragment.class, builder.getBundle());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved credentials are requested once per fragment creation, before the view is built.
        retrieveSavedCredentials();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.adaptive_fragment_onboarding, container, false);

        viewPager = rootView.findViewById(R.id.view_pager);
        dotContainer = rootView.findViewById(R.id.dot_container);

        OnboardingPagerAdapter adapter = new OnboardingPagerAdapter();
        viewPager.setAdapter(adapter);
        // Position 1 is the first real page; position 0 and the last position are wrap-around
        // copies made by the adapter.
        viewPager.setCurrentItem(1);

        loginDifferentButton = rootView.findViewById(R.id.login_different_button);
        loginDifferentButton.setOnClickListener(this);

        loginButton = rootView.findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);
        registerButton = rootView.findViewById(R.id.register_button);
        registerButton.setOnClickListener(this);

        userContainer = rootView.findViewById(R.id.user_container);
        avatarView = rootView.findViewById(R.id.user_avatar);
        userNameView = rootView.findViewById(R.id.user_name);

        loadingView = rootView.findViewById(R.id.loading_view);
        loadingView.setDarkModeEnabled(true);

        autoScrollRunnable = () -> {
            if (viewPager != null) {
                int currentItem = viewPager.getCurrentItem();
                // With 5 pages there are 7 positions, so from 5 it moves to 6, the copy of the
                // first page, which onPageSelected then swaps for position 1.
                viewPager.setCurrentItem((currentItem + 1) % adapter.getCount());
            }
        };

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            private void updateDots(int selectedPosition) {
                for (int i = 0; i < dotContainer.getChildCount(); ++i) {
                    dotContainer.getChildAt(i).setSelected(selectedPosition == i);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (position == adapter.getCount() - 1 || position == 0) {
                    // An edge copy is replaced 300 ms later, without animation, by the real page
                    // it shows: position 0 jumps to getRealCount(), the last real page, and the
                    // last position jumps to 1. That jump selects a middle page, whose branch
                    // reschedules auto-scroll.
                    viewPager.postDelayed(() -> viewPager.setCurrentItem(position == 0 ? adapter.getRealCount() : 1, false), 300);
                    // Dots index real pages, so position 0 lights the last dot and the last
                    // position lights dot 0.
                    updateDots(position == 0 ? adapter.getRealCount() - 1 : 0);
                } else {
                    updateDots(position - 1);
                    // Removing first keeps a single pending auto-scroll after repeated selections.
                    viewPager.removeCallbacks(autoScrollRunnable);
                    viewPager.postDelayed(autoScrollRunnable, 5000);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        viewPager.postDelayed(autoScrollRunnable, 5000);

        // One dot per real page, not per pager position, so the two copies have no dots of their
        // own.
        for (int i = 0; i < adapter.getRealCount(); ++i) {
            View dot = inflater.inflate(R.layout.view_onboarding_dot, dotContainer, false);
            dotContainer.addView(dot);
        }

        // select the first option by default
        dotContainer.getChildAt(0).setSelected(true);
        userContainer.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (!getApp().getUserManager().isLoggedIn()) {
            startAccountSearch();
        }
    }

    @Override
    public boolean isBlockingNavigation() {
        // Navigation away is blocked until the app reports the session ready.
        return !getApp().checkSessionReady();
    }

    @Override
    protected String getImpressionKey() {
        // A true "without_impression" argument makes this page report the parent's key instead of
        // "WelcomePage".
        if (getArguments() != null && getArguments().getBoolean("without_impression"))
            return super.getImpressionKey();

        return "WelcomePage";
    }

    @Override
    protected boolean isHintAllowed() {
        return false;
    }

    @Override
    public boolean allowsBackPress() {
        return true;
    }

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }

    @Override
    public boolean allowsSkip() {
        return false;
    }

    /**
     * Adds two positions around the real pages so the carousel can loop; for 5 pages getCount is
     * 7, position 0 shows the last page, positions 1 to 5 show pages 0 to 4, and position 6 shows
     * the first page again.
     */
    private static class OnboardingPagerAdapter extends PagerAdapter {
        private static class PageItem {
            private int iconRes;
            private int titleRes;
            private int messageRes;

            PageItem(int iconRes, int titleRes, int messageRes) {
                this.iconRes = iconRes;
                this.titleRes = titleRes;
                this.messageRes = messageRes;
            }
        }

        private List<PageItem> items = new ArrayList<>();

        OnboardingPagerAdapter() {
            items.add(new PageItem(R.drawable.tab_learn, R.string.onboarding_title_learn, R.string.onboarding_message_learn));
            items.add(new PageItem(R.drawable.tab_play, R.string.onboarding_title_play, R.string.onboarding_message_play));
            items.add(new PageItem(R.drawable.tab_practice, R.string.onboarding_title_code, R.string.onboarding_message_code));
            items.add(new PageItem(R.drawable.tab_discuss, R.string.onboarding_title_discuss, R.string.onboarding_message_discuss));
            items.add(new PageItem(R.drawable.tab_profile, R.string.onboarding_title_profile, R.string.onboarding_message_profile));
        }

        @Override
        public int getCount() {
            return items.size() + 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated view itself as the key, so an identity check
            // matches a page to its view.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        public int getRealCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewGroup rootView = (ViewGroup) LayoutInflater.from(container.getContext()).inflate(R.layout.adaptive_view_onboarding_item, container, false);

            // For 5 items, position 0 gives (0 + 4) % 5 = 4, position 1 gives 0, and position 6
            // gives 10 % 5 = 0.
            PageItem item = items.get((position + items.size() - 1) % items.size()); // offset by 1 for the extra 2 items
            ((ImageView)rootView.findViewById(R.id.onboarding_icon)).setImageResource(item.iconRes);
            ((TextView)rootView.findViewById(R.id.onboarding_title)).setText(item.titleRes);
            ((TextView)rootView.findViewById(R.id.onboarding_message)).setText(item.messageRes);

            container.addView(rootView);
            return rootView;
        }
    }
}
