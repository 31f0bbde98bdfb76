/*
 * Gives notification handlers a host activity to navigate from. Subclasses call showScreen for
 * in-app destinations or openScreen for a separate activity with arguments, and both go through
 * getHostActivity.
 */
package com.ralritec.app.ui.notifications;

import android.app.Activity;
import android.os.Bundle;

import com.ralritec.app.App;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.common.navigation.Destination;

public abstract class BaseNotificationDelegate {

    private BaseActivity mainActivity;

    protected BaseNotificationDelegate(Activity activity) {
        if (activity instanceof BaseActivity) {
            this.mainActivity = (BaseActivity) activity;
        }
    }

    /**
     * Prefers the activity given at construction. When that was not a BaseActivity, it falls back
     * to the app's current activity, looked up at call time rather than stored.
     */
    protected BaseActivity getHostActivity() {
        if (mainActivity != null) {
            return mainActivity;
        } else {
            return getApp().getCurrentActivity();
        }
    }

    protected App getApp() {
        return App.getInstance();
    }

    protected void showScreen(Destination destination) {
        getHostActivity().navigateTo(destination);
    }

    protected void openScreen(Class<?> CLASS, Bundle arguments) {
        getHostActivity().openActivityWithArgs(CLASS, arguments);
    }
}
