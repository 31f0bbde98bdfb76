/*
 * Base dialog fragment that adds width sizing, deferred showing and dismissing, and re-applies
 * night mode and language on configuration changes. show queues the dialog on the current activity
 * when it cannot be shown yet. dismiss waits for onResume when the activity is gone or finishing.
 * onStart and orientation changes call updateWidth, which asks computeDialogWidth for a width and
 * falls back to match-parent. onCreateDialog is final and delegates to createDialog, so subclasses
 * build their own dialog while the dim amount is applied in one place.
 */
package com.ralritec.app.ui.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.common.navigation.Destination;
import com.ralritec.app.ui.common.widgets.ThemeUtils;
import com.ralritec.app.theme.ConfigurationHelper;

public abstract class AppDialog extends AppCompatDialogFragment {
    /**
     * Static, so it is shared by every dialog. show and recordShowTime write it, and
     * getLastShownTime reads it.
     */
    private static long lastShownTime;
    /**
     * Starts at -1, so the first configuration change always counts as an orientation change.
     */
    private int lastOrientation = -1;
    /**
     * Set when dismiss runs without a usable activity and consumed by the next onResume.
     */
    private boolean dismissPending;

    public static long getLastShownTime() {
        return lastShownTime;
    }

    public static void recordShowTime() {
        lastShownTime = System.currentTimeMillis();
    }

    @Override
    public void dismiss() {
        // dismissAllowingStateLoss avoids an exception when state is already saved. If the
        // activity is null or finishing, the dismiss is retried in onResume.
        if (getActivity() != null && !getActivity().isFinishing()) {
            super.dismissAllowingStateLoss();
        } else {
            // Dismissed later in onResume
            dismissPending = true;
        }
    }

    protected App getApp() {
        return App.getInstance();
    }

    protected boolean isWidthAdjusted() {
        return true;
    }

    /**
     * Scales dialog_max_width by one minus the window's horizontal margin fraction; for example, a
     * margin of 0.1 and a maximum of 560px gives 504px. A subclass can override this to size
     * itself differently.
     */
    protected float computeDialogWidth(WindowManager.LayoutParams layoutParams) {
        float horizontalMargin = 1f - layoutParams.horizontalMargin;
        return horizontalMargin * getResources().getDimension(R.dimen.dialog_max_width);
    }

    /**
     * Returns true only when the dialog had a focused view, whose window token is used to hide the
     * keyboard.
     */
    public boolean hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getDialog().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getDialog().getCurrentFocus().getWindowToken(), 0);
            return true;
        }
        return false;
    }

    protected void registerListener(Destination listener) {
        getApp().getCurrentActivity().register(listener);
    }

    protected void openScreen(Class<?> activityClass) {
        ((BaseActivity) getActivity()).openActivity(activityClass);
    }

    protected void openScreenWithArgs(Class<?> activityClass, Bundle args) {
        ((BaseActivity) getActivity()).openActivityWithArgs(activityClass, args);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Activity activity = getActivity();
        if (activity != null) {
            // Works on a copy, so the overrides leave newConfig unchanged for the orientation
            // check below. The overridden copy is then pushed into this fragment's resources.
            Configuration configuration = new Configuration(newConfig);
            ThemeUtils.overrideUiMode(activity, configuration, getApp().getSettings().getNightMode());
            ConfigurationHelper.apply(configuration, getApp().getSettings().getLanguage());
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            getResources().updateConfiguration(configuration, displayMetrics);
        }
        if (lastOrientation != newConfig.orientation) {
            lastOrientation = newConfig.orientation;
            // Only landscape or portrait triggers a resize; any other value just updates
            // lastOrientation.
            if (lastOrientation == Configuration.ORIENTATION_LANDSCAPE
                    || lastOrientation == Configuration.ORIENTATION_PORTRAIT) {
                updateWidth();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppDialogTheme);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = createDialog(savedInstanceState);
        // A null dialog from createDialog is returned without a dim amount being set.
        if (dialog != null) {
            dialog.getWindow().setDimAmount(0.2f);
        }
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (dismissPending) {
            dismissPending = false;
            dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, because the dialog's window exists by then and can be resized.
        updateWidth();
    }

    public Dialog createDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    public void showDialog(FragmentManager manager) {
        show(manager, null);
    }

    public void focusAndShowKeyboard(View view) {
        // The keyboard is requested only if the view actually took focus.
        if (view.requestFocus()) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(view, 1);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Shows only when the current activity is active and the fragment manager has not saved
        // its state. Otherwise the activity keeps the dialog as pending, and lastShownTime is not
        // updated.
        if (getApp().getCurrentActivity().isActive() && !manager.isStateSaved()) {
            super.show(manager, tag);
            lastShownTime = System.currentTimeMillis();
        } else {
            // Shown later, once it can be
            getApp().getCurrentActivity().addPendingDialog(this);
        }
    }

    public void updateWidth() {
        Dialog dialog = getDialog();
        if (!isWidthAdjusted() || dialog == null) {
            return;
        }
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        float width = computeDialogWidth(layoutParams);
        // Uses the computed width only when it is positive and narrower than the screen; for
        // example, 504px on a 480px-wide screen falls back to match-parent.
        if (width > 0 && getResources().getDisplayMetrics().widthPixels > width) {
            layoutParams.width = (int) width;
        } else {
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        }
        window.setAttributes(layoutParams);
    }
}
