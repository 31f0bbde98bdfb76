package com.ralritec.app.ui.base;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.ralritec.app.ui.common.dialog.AppDialog;
import com.ralritec.app.ui.common.navigation.Destination;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity every screen of the app runs in. ForumHost does the work: navigation to fragments
 * (inside GenericActivity) and activities, permissions, the sign-up gate, back handling and
 * analytics. This class adds the entry points the screens call on their host, dialogs that wait
 * until the activity can show them, and the input, editor and navigation modes fragments switch
 * on while they are visible.
 */
public abstract class BaseActivity extends ForumHost {

    /**
     * Set when a post was saved from any screen. The next list asking isRefreshPending reloads,
     * wherever it lives.
     */
    private static boolean postSaved;

    /**
     * Dialogs that asked to be shown while this activity could not show them. They are shown, in
     * order, once the activity is resumed again.
     */
    private final List<AppDialog> pendingDialogs = new ArrayList<>();

    @Override
    protected void onPostResume() {
        super.onPostResume();
        showPendingDialogs();
    }

    private void showPendingDialogs() {
        // A dialog that still cannot show puts itself back on the list, so the loop works on a
        // copy.
        List<AppDialog> dialogs = new ArrayList<>(pendingDialogs);
        pendingDialogs.clear();
        for (AppDialog dialog : dialogs) {
            if (!dialog.isAdded()) {
                dialog.show(getSupportFragmentManager(), null);
            }
        }
    }

    /**
     * True while dialogs can be shown right away: the activity is resumed and not finishing.
     */
    public boolean isActive() {
        return isResumed() && !isFinishing();
    }

    public void addPendingDialog(AppDialog dialog) {
        if (!pendingDialogs.contains(dialog)) {
            pendingDialogs.add(dialog);
        }
    }

    /* navigation */

    public void navigate(Class<?> target) {
        openActivity(target);
    }

    /**
     * Opens the screen as the only one of a new task, for example onboarding after a logout.
     */
    public void navigateToRoot(Class<?> target) {
        openActivityClearTask(target);
    }

    public void openFragment(Class<?> fragmentClass) {
        openActivity(fragmentClass);
    }

    public void openFragment(Class<?> fragmentClass, Bundle args) {
        openActivityWithArgs(fragmentClass, args);
    }

    public void openFragmentWithArgs(Class<?> fragmentClass, Bundle args) {
        openActivityWithArgs(fragmentClass, args);
    }

    public void openScreenWithArgs(Class<?> target, Bundle args) {
        openActivityWithArgs(target, args);
    }

    public void register(Destination destination) {
        navigateTo(destination);
    }

    /**
     * Shows a tab of the home screen. Any other screen opens the home screen on that tab, which
     * replaces the task.
     */
    public void selectTab(int tabIndex) {
        openHome(tabIndex);
    }

    /**
     * Runs the action for a signed-in user; otherwise the sign-up popup is shown with the key as
     * its impression.
     */
    public void runAfterLoad(String impressionKey, Runnable runnable) {
        runOrPromptSignup(impressionKey, runnable);
    }

    public boolean handleBackPress(Fragment fragment) {
        return handleFragmentBack(fragment);
    }

    /**
     * Recreates the activity, so a new theme, night mode or language applies to it at once.
     */
    public void restartActivity() {
        recreate();
    }

    /* analytics */

    public void setPageName(String pageName) {
        trackScreen(pageName);
    }

    public void trackImpression(String eventName, String key, int id) {
        logEvent(eventName, key, id);
    }

    public void sendEvent(String eventName, String key, int id) {
        logEvent(eventName, key, id);
    }

    public void postRequest(String eventName, String key, int id) {
        logEvent(eventName, key, id);
    }

    public void pauseTracking() {
        getApp().getAnalyticsTracker().cancelScheduledUpload();
    }

    public void resumeTracking() {
        getApp().getAnalyticsTracker().uploadNow();
    }

    /* posts */

    public void handlePostSaved() {
        postSaved = true;
    }

    /**
     * Reports a post saved since the last call, and clears the mark.
     */
    public boolean isRefreshPending() {
        boolean pending = postSaved;
        postSaved = false;
        return pending;
    }

    /* theme */

    public boolean isNightMode() {
        return isDarkMode();
    }

    public boolean isDarkTheme() {
        return isDarkMode();
    }

    /**
     * Content views take the night state through setCompact to pick their highlight colours.
     */
    public boolean isCompact() {
        return isDarkMode();
    }

    /* input modes: each enable is paired with its disable, and they nest with input focus */

    public void enableInputMode() {
        beginInputFocus();
    }

    public void disableInputMode() {
        endInputFocus();
    }

    public void onFragmentResume() {
        beginInputFocus();
    }

    public void onFragmentPause() {
        endInputFocus();
    }

    public void enableEditorMode() {
        beginInputFocus();
    }

    public void disableEditorMode() {
        endInputFocus();
    }

    /**
     * The code playground resizes above the keyboard and keeps the screen on while it is open.
     */
    public void enterPlaygroundMode() {
        beginInputFocus();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void exitPlaygroundMode() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        endInputFocus();
    }

    /* navigation bars */

    /**
     * Shows the toolbar again after hideNavigation. Screens without a toolbar ignore both calls.
     */
    public void showNavigation() {
        if (getToolbar() != null) {
            getToolbar().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the toolbar, for example while a screen shows its own header in its place.
     */
    public void hideNavigation() {
        if (getToolbar() != null) {
            getToolbar().setVisibility(View.GONE);
        }
    }
}
