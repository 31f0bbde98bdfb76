package com.ralritec.app.chips;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.ui.experiment.learngoal.LearnGoalCongratsDialog;

/**
 * The prompts the app shows on its own during a session: the daily goal reached and, once, the
 * invitation to rate the app after good progress. Prompts appear only over a resumed screen.
 */
public class SessionTracker {

    private static final String KEY_RATE_PROMPT_SHOWN = "rate_prompt_shown";

    private final App app;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SessionTracker(App app) {
        this.app = app;
    }

    /**
     * The session services (the Facebook SDK) are set up.
     */
    public static boolean isReady() {
        return FacebookSdk.isInitialized();
    }

    public boolean canShowPrompt() {
        BaseActivity activity = app.getCurrentActivity();
        return activity != null && activity.isActive();
    }

    /**
     * Shows the learn goal congratulation; dailyGoal is in seconds. May be called from any thread.
     */
    public void showGoalReachedPrompt(int dailyGoal) {
        mainHandler.post(() -> {
            if (!canShowPrompt()) {
                return;
            }
            BaseActivity activity = app.getCurrentActivity();
            app.getAnalyticsTracker().trackAction("ReachGoal");
            LearnGoalCongratsDialog.create(dailyGoal).show(activity.getSupportFragmentManager());
        });
    }

    /**
     * Asks once ever to rate the app; the positive answer opens its store page.
     */
    public void showProgressPrompt() {
        if (!canShowPrompt() || app.getPreferences().getBoolean2(KEY_RATE_PROMPT_SHOWN, false)) {
            return;
        }
        app.getPreferences().setBoolean(KEY_RATE_PROMPT_SHOWN, true);
        BaseActivity activity = app.getCurrentActivity();
        MessageDialog.createWithOptions(activity, R.string.rate_app_title, R.string.rate_app_message,
                R.string.action_rate, R.string.action_not_now, which -> {
                    if (which == -1) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + app.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (intent.resolveActivity(app.getPackageManager()) != null) {
                            app.startActivity(intent);
                        }
                    }
                }).showDialog(activity.getSupportFragmentManager());
    }

    /**
     * The text of an SMS invitation from the signed-in user.
     */
    public String getInviteText() {
        return app.getString(R.string.invite_sms_text, app.getUserManager().getUserName());
    }

    /**
     * Opens the system share sheet with the invitation text over the current screen.
     */
    public void shareInvite() {
        BaseActivity activity = app.getCurrentActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getInviteText());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.page_title_invite_friends)));
    }
}
