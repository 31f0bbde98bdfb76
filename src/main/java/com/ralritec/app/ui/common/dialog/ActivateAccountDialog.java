/*
 * Shows a non-cancelable dialog that asks the user to activate their account, either by retrying
 * with the current address or by entering a new e-mail address. onCreate reads the login state and
 * forces e-mail-change mode when a logged-in user's address ends in ".temp". bindViews runs once
 * the dialog is shown; it wires the toggle button and calls updateUi, which keeps the message, the
 * button labels and the visibility of the input in step with the two mode flags. The positive
 * button either submits a new address through the user manager or reports a result at once, and
 * the negative button logs a logged-in user out before reporting.
 */
package com.ralritec.app.ui.common.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.android.material.textfield.TextInputLayout;
import com.ralritec.R;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.web.AuthenticationResolver;
import com.ralritec.core.web.AuthenticationResult;
import com.ralritec.core.web.ServiceError;

import app.courses.CurrentUser;
import app.bundle.FormValidator;

public class ActivateAccountDialog extends AppInputDialog {
    /**
     * Values passed to setCredentials; only the not-logged-in submit path sends them, through
     * changeEmailWithPassword.
     */
    private String currentEmail;
    private String currentPassword;
    /**
     * True while the dialog is in e-mail-change mode. The toggle button flips it, and onCreate
     * forces it on for temporary addresses.
     */
    private boolean isChangingEmail;
    private boolean isLoggedIn;
    /**
     * Set only in onCreate. When true, the toggle button is hidden, so change mode cannot be left.
     */
    private boolean isTempEmail;
    private AuthenticationResolver.Listener resultListener;
    private FormValidator emailValidator;
    private View contentView;
    private TextView messageView;
    private EditText emailInput;
    private TextInputLayout emailLayout;
    private Button toggleButton;
    private LoadingView loadingView;

    /**
     * The positive button calls this only in change mode, so validation normally runs. The request
     * sends the trimmed input, while validateEmail checks the untrimmed text.
     */
    private void submitEmail() {
        if (isChangingEmail && !validateEmail()) {
            return;
        }
        // The input and both buttons stay disabled until the callback runs, so a second tap cannot
        // send a duplicate request; the callback re-enables them before it branches.
        setLoading(true);
        String email = emailInput.getText().toString().trim();
        Response.Listener<AuthenticationResult> callback = result -> {
            setLoading(false);
            if (result.isSuccessful()) {
                // This dialog closes first. The result listener hears 1 only when the confirmation
                // dialog's button is tapped, not when the request succeeds.
                dismiss();
                MessageDialog.Builder builder = MessageDialog.newBuilder(getContext());
                builder.setTitle(R.string.activate_account_title);
                builder.setMessage(R.string.activate_account_email_changed);
                builder.setPositiveButton(R.string.action_ok);
                builder
                        .setListener(
                                which -> {
                                    if (resultListener != null) {
                                        resultListener.onResult(1);
                                    }
                                });
                builder.show(getFragmentManager());
            } else {
                ServiceError error = result.getError();
                // Faults 4 and 16 show an inline error under the e-mail field, so the user can
                // correct the address without leaving the dialog. Other errors open a separate
                // message dialog.
                if (error.hasFault(4)) {
                    emailLayout.setError(getString(R.string.error_email_invalid));
                } else if (error.hasFault(16)) {
                    emailLayout.setError(getString(R.string.error_email_registered));
                } else if (error == ServiceError.NO_CONNECTION) {
                    MessageDialog.showNoConnectionError(getContext(), getFragmentManager());
                } else {
                    MessageDialog.showUnknownError(getContext(), getFragmentManager());
                }
            }
        };
        // A logged-in session changes the address directly. Otherwise the stored e-mail and
        // password authenticate the change.
        if (isLoggedIn) {
            getApp().getUserManager().changeEmailKeepPassword(email, callback);
        } else {
            getApp().getUserManager().changeEmailWithPassword(email, currentEmail, currentPassword, callback);
        }
    }

    private void setLoading(boolean isLoading) {
        emailInput.setEnabled(!isLoading);
        contentView.setAlpha(isLoading ? 0.5f : 1f);
        setPositiveEnabled(!isLoading);
        setNegativeEnabled(!isLoading);
        loadingView.setMode(isLoading ? 1 : 0);
    }

    /**
     * Picks one of four messages from the two flags; for example, logged in and changing the
     * e-mail gives the logged-in change-email text. The toggle label is skipped for temporary
     * addresses because that button is hidden.
     */
    private void updateUi() {
        int messageRes;
        if (isLoggedIn && isChangingEmail) {
            messageRes = R.string.activate_message_logged_in_change_email;
        } else if (isLoggedIn) {
            messageRes = R.string.activate_message_logged_in;
        } else if (isChangingEmail) {
            messageRes = R.string.activate_message_change_email;
        } else {
            messageRes = R.string.activate_message;
        }
        messageView.setText(messageRes);
        // This replaces the positive label set in onCreate, so the button reads send or retry
        // depending on the mode.
        setPositiveButton(isChangingEmail ? R.string.activate_account_send_email : R.string.action_retry);
        setNegativeButton(isLoggedIn ? R.string.action_logout : R.string.action_cancel);
        if (!isTempEmail) {
            toggleButton.setText(
                    isChangingEmail ? R.string.activate_account_keep_email : R.string.activate_account_change_email);
        }
        emailLayout.setVisibility(isChangingEmail ? View.VISIBLE : View.GONE);
    }

    /**
     * The validator returns an error string or null. Passing the result straight to setError also
     * clears an earlier error once the address is valid.
     */
    private boolean validateEmail() {
        String error = emailValidator.validateEmail(emailInput.getText().toString(), true);
        emailLayout.setError(error);
        return error == null;
    }

    /**
     * Runs from AppInputDialog's show listener after onCreate, so isTempEmail is already final
     * when the toggle's visibility and the first updateUi are applied.
     */
    @Override
    protected void bindViews(Dialog dialog) {
        contentView = dialog.findViewById(R.id.activate_account_content);
        messageView = dialog.findViewById(R.id.activate_account_message);
        emailInput = dialog.findViewById(R.id.input_email);
        emailLayout = dialog.findViewById(R.id.input_layout_email);
        toggleButton = dialog.findViewById(R.id.activate_account_email_toggle);
        loadingView = dialog.findViewById(R.id.loading_view);
        toggleButton.setOnClickListener(view -> {
            isChangingEmail = !isChangingEmail;
            updateUi();
        });
        toggleButton.setVisibility(isTempEmail ? View.GONE : View.VISIBLE);
        updateUi();
    }

    public void setCredentials(String email, String password) {
        currentEmail = email;
        currentPassword = password;
    }

    public void setResultListener(AuthenticationResolver.Listener listener) {
        resultListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.activate_account_title);
        setNegativeButton(R.string.action_cancel);
        setPositiveButton(R.string.reset_password_button);
        // Back presses and outside taps are ignored, so only the two buttons can close the dialog
        // and report a result.
        setCancelable(false);
        emailValidator = new FormValidator(getContext());
        CurrentUser user = getApp().getUserManager();
        isLoggedIn = user.isLoggedIn();
        // Accounts with a temporary address must enter a real e-mail first
        if (isLoggedIn && user.getEmail().endsWith(".temp")) {
            isTempEmail = true;
            isChangingEmail = true;
        }
    }

    /**
     * Returning true keeps the dialog open while the e-mail request is in flight. Otherwise the
     * listener gets 2 for the retry button or 0 for the negative button, and the base class
     * dismisses.
     */
    @Override
    protected boolean onButtonClicked(int button) {
        int result;
        if (button == DialogInterface.BUTTON_POSITIVE) {
            if (isChangingEmail) {
                submitEmail();
                return true;
            }
            result = 2;
        } else {
            // When logged in, the negative button is labelled logout, so it really ends the
            // session before reporting 0.
            if (isLoggedIn) {
                getApp().getUserManager().logout();
            }
            result = 0;
        }
        if (resultListener != null) {
            resultListener.onResult(result);
        }
        return false;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_activate_account;
    }
}
