/*
 * Runs the account flows end to end under Robolectric against the stub server. Each flow is
 * checked twice: in what the screens and dialogs show, and in what the server's State and the
 * app's user manager hold afterwards. Emails carry System.nanoTime(), so accounts made by earlier
 * tests do not clash. Tests drive the UI by typing into fields and clicking views found by their
 * text. await() lets delayed work run and follows any activity started, and dialog contents are
 * read from the shown fragment's child DialogFragments. drain() runs after every test, so requests
 * in flight finish before the next one starts.
 */
package com.ralritec.app.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginResult;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.ralritec.AppRun;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.HomeActivity;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.onboarding.CountrySelectorFragment;
import com.ralritec.app.ui.onboarding.DynamicOnboardingFragment;
import com.ralritec.app.ui.onboarding.OnboardingFragment;
import com.ralritec.app.ui.profile.ProfileFragment;
import com.ralritec.app.ui.settings.SettingsFragment;
import com.ralritec.app.xapp.XAppService;
import com.ralritec.core.web.XAuth;
import com.ralritec.stubserver.State;
import com.ralritec.stubserver.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Accounts from the start: sign up, log in, log out, passwords, activation, social sign-in and the cross-app account. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /** Lets requests still running finish inside the test that made them. */
    @After
    public void drain() {
        // Settles, lets three seconds of main-looper time pass so delayed posts fire, then settles
        // again for any work those posts began.
        AppRun.settle();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        AppRun.settle();
    }

    /**
     * Submits the sign-up form first with an email the server already holds and expects the
     * server's message on the same fragment. A fresh email then carries on through the country
     * choice and a course choice to Home.
     */
    @Test
    public void signUpLandsSignedInOnHomeAndATakenEmailShowsTheServersError() {
        String taken = "taken" + System.nanoTime() + "@example.com";
        // The taken account is put straight into the server state before the app is launched.
        StubServer.start().getState().createAccount(taken, "Earlier", XAuth.hashPassword("secret123"));
        Activity activity = openSignUp();

        type(activity, R.id.input_name, "Ann Lee");
        type(activity, R.id.input_email, taken);
        type(activity, R.id.input_password, "secret123");
        activity.findViewById(R.id.register_button).performClick();
        activity = await(activity);

        assertTrue(AppRun.shown(activity) instanceof RegisterFragment);
        assertTrue(AppRun.texts(activity), AppRun.texts(activity).contains("Email is already registered"));

        String email = "ann" + System.nanoTime() + "@example.com";
        // Name and password keep what was typed before; only the email is replaced before
        // submitting again.
        type(activity, R.id.input_email, email);
        activity.findViewById(R.id.register_button).performClick();
        activity = await(activity);
        ((Spinner) activity.findViewById(R.id.country_spinner)).setSelection(3);
        activity.findViewById(R.id.continue_button).performClick();
        activity = await(activity);
        // click climbs from the course title to its nearest clickable ancestor, so the whole entry
        // is chosen.
        click(activity, "Python Basics");
        activity = await(activity);

        assertEquals(HomeActivity.class, activity.getClass());
        State.Account account = StubServer.start().getState().findByEmail(email);
        assertNotNull(account);
        // Signed in here means the user manager holds the server's id for the new account.
        assertEquals(account.getId(), App.getInstance().getUserManager().getUserId());
    }

    /**
     * An empty password shows an error on the form. A wrong one brings up the server's message in
     * a dialog and leaves nobody signed in. The right one signs the account in.
     */
    @Test
    public void logInRefusesAnEmptyFieldAndAWrongPasswordThenSignsIn() {
        String email = "bob" + System.nanoTime() + "@example.com";
        State.Account account = StubServer.start().getState().createAccount(email, "Bob", XAuth.hashPassword("secret123"));
        Activity activity = AppRun.launch();
        click(activity, "I have an account");
        activity = await(activity);
        assertTrue(String.valueOf(AppRun.shown(activity)), AppRun.shown(activity) instanceof LoginFragment);

        type(activity, R.id.input_email, email);
        activity.findViewById(R.id.login_button).performClick();
        activity = await(activity);
        assertTrue(AppRun.texts(activity), AppRun.texts(activity).contains("Password is required"));

        type(activity, R.id.input_password, "wrong-password");
        activity.findViewById(R.id.login_button).performClick();
        activity = await(activity);
        assertTrue(AppRun.shown(activity) instanceof LoginFragment);
        assertTrue(dialogTexts(AppRun.shown(activity)), dialogTexts(AppRun.shown(activity)).contains("Wrong email or password"));
        // The user manager reports 0 while nobody is signed in.
        assertEquals(0, App.getInstance().getUserManager().getUserId());

        type(activity, R.id.input_password, "secret123");
        activity.findViewById(R.id.login_button).performClick();
        activity = await(activity);
        assertEquals(account.getId(), App.getInstance().getUserManager().getUserId());
    }

    /**
     * signUp makes and signs in an account. Launching again must then open Home, which shows the
     * session was kept before logging out.
     */
    @Test
    public void logOutFromSettingsReturnsToTheSignedOutStart() {
        AppRun.launch();
        AppRun.signUp("Cleo");
        Activity activity = AppRun.launch();
        assertEquals(HomeActivity.class, activity.getClass());

        activity = openSettings(activity);
        activity.findViewById(R.id.logout_button).performClick();
        activity = await(activity);

        assertFalse(App.getInstance().getUserManager().isLoggedIn());
        Fragment shown = AppRun.shown(activity);
        // Either onboarding fragment counts as the signed-out start.
        assertTrue(String.valueOf(shown), shown instanceof DynamicOnboardingFragment || shown instanceof OnboardingFragment);
        assertTrue(AppRun.texts(activity), AppRun.texts(activity).contains("I have an account"));
    }

    /**
     * One account goes through a password change and an email change, then logs out and asks for a
     * reset of the new email. Each step is checked in the server state.
     */
    @Test
    public void passwordsAndEmailChangeWhileSignedInAndAForgottenPasswordIsRequested() {
        State state = StubServer.start().getState();
        AppRun.launch();
        String email = AppRun.signUp("Dan");
        Activity activity = openSettings(AppRun.launch());
        activity.findViewById(R.id.change_password_button).performClick();
        activity = await(activity);
        type(activity, R.id.input_password, "newSecret456");
        type(activity, R.id.input_password_copy, "newSecret456");
        activity.findViewById(R.id.edit_save_button).performClick();
        activity = await(activity);
        // The server stores the hash, so the new password is compared through the same XAuth
        // hashing.
        assertTrue(state.checkPassword(state.findByEmail(email), XAuth.hashPassword("newSecret456")));

        activity = openSettings(activity);
        activity.findViewById(R.id.edit_profile_button).performClick();
        activity = await(activity);
        String newEmail = "dan.new" + System.nanoTime() + "@example.com";
        type(activity, R.id.input_email, newEmail);
        activity.findViewById(R.id.edit_save_button).performClick();
        activity = await(activity);
        assertNotNull(state.findByEmail(newEmail));
        assertEquals(newEmail, App.getInstance().getUserManager().getEmail());

        activity = openSettings(activity);
        activity.findViewById(R.id.logout_button).performClick();
        activity = await(activity);
        click(activity, "I have an account");
        activity = await(activity);
        // The forgot-password link opens a dialog, not an activity, so settling is enough. The
        // dialog is then found among the login fragment's children.
        activity.findViewById(R.id.login_forgot_password).performClick();
        AppRun.settle();
        Fragment login = AppRun.shown(activity);
        // The field is looked up in the dialog's window, not the activity, whose login form has a
        // field with the same id.
        type(dialogView(login), R.id.input_email, newEmail);
        clickInDialog(login, "Reset password");
        activity = await(activity);
        assertTrue(state.hasPasswordReset(newEmail));
        assertTrue(dialogTexts(login), dialogTexts(login).contains("We sent you a link to reset your password."));
    }

    /**
     * Logging in to an account the server marks as not activated shows an activation dialog and
     * signs nobody in. The dialog's change-email path then updates the server's account.
     */
    @Test
    public void anUnactivatedAccountGetsTheActivationDialogAndCanChangeItsEmail() {
        String email = "eve" + System.nanoTime() + "@example.com";
        State state = StubServer.start().getState();
        State.Account account = state.createAccount(email, "Eve", XAuth.hashPassword("secret123"));
        account.setActivated(false);
        Activity activity = AppRun.launch();
        click(activity, "I have an account");
        activity = await(activity);
        type(activity, R.id.input_email, email);
        type(activity, R.id.input_password, "secret123");
        activity.findViewById(R.id.login_button).performClick();
        activity = await(activity);

        Fragment login = AppRun.shown(activity);
        assertTrue(login instanceof LoginFragment);
        assertTrue(dialogTexts(login), dialogTexts(login).contains("Activate your account"));
        assertFalse(App.getInstance().getUserManager().isLoggedIn());

        // dialogView is called after this click, so it finds whichever dialog is showing at that
        // point.
        clickInDialog(login, "Change email");
        String newEmail = "eve.new" + System.nanoTime() + "@example.com";
        type(dialogView(login), R.id.input_email, newEmail);
        clickInDialog(login, "Send email");
        activity = await(activity);
        // account is the server's own record, so the change shows in it directly.
        assertEquals(newEmail, account.getEmail());
        assertTrue(dialogTexts(login), dialogTexts(login).contains("Your email was changed"));
    }

    @Test
    public void socialSignInThroughTheProviderStandInSignsInTheAccountTheServerLinks() {
        long n = System.nanoTime();
        String email = "finn" + n + "@example.com";
        String token = "fb-token-" + n;
        State state = StubServer.start().getState();
        // Tells the server which social id, email and name this token belongs to. These are the
        // account the test later finds by email.
        state.issueSocialToken("Facebook", token, "fb" + n, email, "Finn");
        Activity activity = AppRun.launch();
        click(activity, "I have an account");
        activity = await(activity);
        LoginFragment login = (LoginFragment) AppRun.shown(activity);
        activity.findViewById(R.id.login_facebook).performClick();
        // The Facebook button starts FacebookActivity for a result. Popping that intent checks the
        // SDK was asked to sign in, and the activity itself is never run.
        Intent facebook = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());

        // Stand-in for the Facebook SDK: its sign-in screen covers the form, signs the user in
        // and hands the app's callback the access token.
        FragmentManager fragments = login.getParentFragmentManager();
        // Capping the fragment at STARTED puts it behind the sign-in screen while the callback
        // runs. Raising the cap to RESUMED afterwards brings it back, as when that screen closes.
        fragments.beginTransaction().setMaxLifecycle(login, Lifecycle.State.STARTED).commitNow();
        Set<String> granted = new HashSet<>(Arrays.asList("public_profile", "email"));
        // Token valid for one more hour (3600000 ms), with public_profile and email granted.
        AccessToken accessToken = new AccessToken(token, "100000000000000", "fb" + n, granted, null, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3600000L), null, null);
        // The result carries the granted set and an empty set of declined permissions.
        login.onSuccess(new LoginResult(accessToken, granted, new HashSet<>()));
        fragments.beginTransaction().setMaxLifecycle(login, Lifecycle.State.RESUMED).commitNow();
        Activity home = await(activity);

        State.Account account = state.findByEmail(email);
        assertNotNull(account);
        assertEquals(account.getId(), App.getInstance().getUserManager().getUserId());
        // The profile is opened as its own screen and laid out so its texts can be read. The name
        // issued with the token must appear there.
        Activity profile = AppRun.open(home, ProfileFragment.class, new Bundle());
        AppRun.layout(profile);
        assertTrue(AppRun.texts(profile), AppRun.texts(profile).contains("Finn"));
    }

    /**
     * A receiver plays the other app. It catches the account query this app broadcasts at launch
     * and answers through the query's pending intent. Later it catches the session request and
     * answers with a session the server issued for this app's package. Both answers are delivered
     * by running XAppService by hand.
     */
    @Test
    public void crossAppAccountSharedByAnotherAppIsListedAndSignsIn() throws Exception {
        String email = "xena" + System.nanoTime() + "@example.com";
        State state = StubServer.start().getState();
        State.Account account = state.createAccount(email, "Xena", XAuth.hashPassword("secret123"));
        JsonObject login = new JsonObject();
        login.addProperty("email", email);
        login.addProperty("password", XAuth.hashPassword("secret123"));
        // Logs in on the server directly, as the other app would, so there is a session of its own
        // to call AuthenticateExternal with later.
        String otherSession = AppRun.call(null, "Authenticate", login.toString()).get("sessionId").getAsString();

        // The other app of ours: its receiver answers the account query, its service hands over a session.
        App app = App.getInstance();
        // Intents in the order they arrive: the account query first, then the session request.
        List<Intent> received = new ArrayList<>();
        BroadcastReceiver otherApp = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        // One receiver serves both actions, so received mixes them and is read by position.
        app.registerReceiver(otherApp, new IntentFilter("com.ralritec.xapp.GET_ACCOUNTS"));
        app.registerReceiver(otherApp, new IntentFilter("com.example.other.GET_SESSION"));

        // A device whose experiment config can't be fetched starts on the static onboarding.
        JsonPrimitive broken = new JsonPrimitive("unavailable");
        // The flows list is read by server threads, so it is changed under the state's lock.
        synchronized (state) {
            state.getFlows().add(broken);
        }
        Activity activity;
        try {
            activity = AppRun.launch();
        } finally {
            synchronized (state) {
                state.getFlows().remove(broken);
            }
        }
        assertTrue(String.valueOf(AppRun.shown(activity)), AppRun.shown(activity) instanceof OnboardingFragment);
        // The launch itself sent the account query.
        assertEquals("com.ralritec.xapp.GET_ACCOUNTS", received.get(0).getAction());

        // Mutable, so the extras the app adds when it sends this intent reach the receiver. That
        // send arrives as received.get(1), carrying package_name and a reply pending intent.
        PendingIntent session = PendingIntent.getBroadcast(app, 0, new Intent("com.example.other.GET_SESSION"), PendingIntent.FLAG_MUTABLE);
        ((PendingIntent) received.get(0).getParcelableExtra("pending_intent")).send(app, 0, new Intent()
                .putExtra("user_id", account.getId()).putExtra("user_email", email).putExtra("user_name", "Xena")
                .putExtra("package_name", "com.example.other").putExtra("pending_intent", session));
        // The reply pending intent starts XAppService, which Robolectric only queues, so it is run
        // here.
        runXAppService();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After the service ran, the onboarding offers to continue as the shared account's name.
        assertTrue(AppRun.texts(activity), AppRun.texts(activity).contains(activity.getString(R.string.onboarding_continue_format, "Xena")));

        // The login button sends the session pending intent, so the second intent received is the
        // session request.
        activity.findViewById(R.id.login_button).performClick();
        AppRun.settle();
        Intent asked = received.get(1);
        JsonObject external = new JsonObject();
        external.addProperty("package", asked.getStringExtra("package_name"));
        // With the other app's session, the server issues a session for the requesting package,
        // and that session is sent back.
        String handed = AppRun.call(otherSession, "AuthenticateExternal", external.toString()).get("sessionId").getAsString();
        ((PendingIntent) asked.getParcelableExtra("pending_intent")).send(app, 0, new Intent().putExtra("session_id", handed));
        runXAppService();
        // Signed in, the onboarding loads the session and then asks for the account's country.
        for (int i = 0; i < 5 && !(AppRun.shown(activity) instanceof CountrySelectorFragment); i++) {
            // Each await lets three seconds of delays pass; five rounds bound the wait while the
            // session loads.
            activity = await(activity);
        }

        assertEquals(account.getId(), App.getInstance().getUserManager().getUserId());
        assertTrue(String.valueOf(AppRun.shown(activity)), AppRun.shown(activity) instanceof CountrySelectorFragment);
    }

    /** Runs the app's XAppService on the intent that its pending intent was sent with. */
    private static void runXAppService() {
        // Pops started services until XAppService's turns up, so the test depends on it having
        // been started.
        Intent intent = shadowOf(App.getInstance()).getNextStartedService();
        // Other services the app started (the ads SDK's) come first.
        while (intent.getComponent() == null || !XAppService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(App.getInstance()).getNextStartedService();
        }
        // create() and handleIntent() run the service's intent handling on this thread, so its
        // work is done before settling.
        Robolectric.buildIntentService(XAppService.class, intent).create().handleIntent();
        AppRun.settle();
    }

    /** The settings screen, opened as the profile's Settings menu item does. */
    private static Activity openSettings(Activity activity) {
        ((BaseActivity) activity).navigate(SettingsFragment.class);
        // await also follows an activity, in case navigating starts one.
        return await(activity);
    }

    /** From the first launch: Get started, then the daily goal page, to the sign-up form. */
    private static Activity openSignUp() {
        // The goal button is looked up on the activity that follow returns after Get started.
        Activity activity = AppRun.launch();
        click(activity, "Get started");
        activity = AppRun.follow(activity);
        activity.findViewById(R.id.button_set_goal).performClick();
        return AppRun.follow(activity);
    }

    /** Lets the app's timed steps run (their delays pass) and follows any activity started. */
    private static Activity await(Activity activity) {
        // Follows both before and after idling. The first picks up an activity started by the
        // click, the second one started by delayed work during the three seconds.
        activity = AppRun.follow(activity);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return AppRun.follow(activity);
    }

    /**
     * Sets the text directly, with no focus or key events, so text watchers and later reads of the
     * field see it.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Finds a view showing the text, then climbs to the nearest ancestor with a click listener,
     * since the text often sits inside the clickable row or button. At the root the last view
     * reached is clicked even without a listener.
     */
    private static void click(Activity activity, String text) {
        View view = AppRun.find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("No \"" + text + "\" in\n" + AppRun.texts(activity));
        }
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppRun.settle();
    }

    /** The window of the dialog the fragment shows. */
    private static View dialogView(Fragment fragment) {
        // Only the fragment's child fragments are searched, and the first dialog that is showing
        // is used.
        for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
            if (child instanceof DialogFragment && ((DialogFragment) child).getDialog() != null
                    && ((DialogFragment) child).getDialog().isShowing()) {
                return ((DialogFragment) child).getDialog().getWindow().getDecorView();
            }
        }
        throw new AssertionError("No dialog in " + fragment);
    }

    /**
     * Like the activity form, but searched under the given root, such as a dialog's window.
     */
    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /**
     * Unlike click, clicks the found view itself without climbing to an ancestor with a listener.
     */
    private static void clickInDialog(Fragment fragment, String text) {
        View view = AppRun.find(dialogView(fragment), text);
        if (view == null) {
            throw new AssertionError("No \"" + text + "\" in\n" + dialogTexts(fragment));
        }
        view.performClick();
        AppRun.settle();
    }

    /** The texts of the dialogs the fragment shows. */
    private static String dialogTexts(Fragment fragment) {
        // Empty when no dialog is showing, so a contains() check fails rather than throwing.
        StringBuilder texts = new StringBuilder();
        for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
            if (child instanceof DialogFragment && ((DialogFragment) child).getDialog() != null
                    && ((DialogFragment) child).getDialog().isShowing()) {
                collect(((DialogFragment) child).getDialog().getWindow().getDecorView(), texts);
            }
        }
        return texts.toString();
    }

    /**
     * One text per line with no prefix. A view that is not VISIBLE is skipped with its whole
     * subtree.
     */
    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
