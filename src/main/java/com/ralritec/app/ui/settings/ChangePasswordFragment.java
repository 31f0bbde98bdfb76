/*
 * Screen for changing the password. It validates the two password inputs bound by the
 * InputFragment base and gathers every problem into one dialog. It then calls the user manager's
 * profile update with the current username and email plus the trimmed new password, behind a
 * loading dialog. On success the back stack is cleared. On failure, fault flags become field
 * messages, with a fallback to a no-connection or generic error dialog.
 */
package com.ralritec.app.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralritec.R;
import com.ralritec.app.ui.base.InputFragment;
import com.ralritec.app.ui.common.dialog.LoadingDialog;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.core.web.ServiceError;

public class ChangePasswordFragment extends InputFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.page_title_settings_password));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_password, container, false);
        bindInputs(view);

        // Set click listeners to view buttons
        view.findViewById(R.id.edit_save_button).setOnClickListener((v) -> submitPasswordChange());

        return view;
    }

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }

    private void submitPasswordChange() {

        // Validate new password
        String errorMeesage = "";
        // validateField returns null for a valid field. passwordInput and passwordCopyInput are
        // inherited from InputFragment and set up by bindInputs.
        String validate = validateField(passwordInput, true);
        if (validate != null) {
            errorMeesage += validate + "\n";
        }
        validate = validateField(passwordCopyInput, true);
        if (validate != null) {
            errorMeesage += validate + "\n";
        }

        if (errorMeesage.length() != 0) {
            MessageDialog.Builder b = MessageDialog.newBuilder(getContext());
            b.setTitle(R.string.error_input_invalid);
            b.setMessage(errorMeesage);
            b.setPositiveButton(R.string.action_ok);
            b.create().showDialog(getChildFragmentManager());
            return;
        }

        String username = getApp().getUserManager().getUserName();
        String email = getApp().getUserManager().getEmail();
        // Only the new password is trimmed. The username and email are sent as the user manager
        // currently holds them, so only the password changes.
        String newPassword = passwordInput.getText().toString().trim();

        LoadingDialog dialog = new LoadingDialog();
        // The dialog is dismissed first thing in the callback, on success and on failure alike.
        dialog.showDialog(getChildFragmentManager());

        // Make the service request
        getApp().getUserManager().updateProfile(email, username, newPassword, (result) -> {
            dialog.dismiss();
            if (result.isSuccessful()) {
                clearBackStack();
                return;
            }

            ServiceError error = result.getError();
            // Each fault flag is tested separately, so one response can produce several messages,
            // appended one after another.
            if (error.isOperationFault()) {
                String messageError = "";

                // Fault flags: 16 email registered, 4 email invalid, 8 name invalid, 32 password invalid
                if (error.hasFault(16)) {
                    messageError += getString(R.string.error_email_registered);
                }
                if (error.hasFault(4)) {
                    messageError += getString(R.string.error_email_invalid);
                }
                if (error.hasFault(8)) {
                    messageError += getString(R.string.error_name_invalid);
                }
                if (error.hasFault(32)) {
                    messageError += getString(R.string.error_password_invalid);
                }

                // If an operation fault carries none of the four flags, the code falls through to
                // the connection check and ends with the generic error.
                if (messageError.length() != 0) {
                    MessageDialog.Builder b = MessageDialog.newBuilder(getContext());
                    b.setTitle(R.string.error_input_invalid);
                    b.setMessage(messageError);
                    b.setPositiveButton(R.string.action_ok);
                    b.create().showDialog(getChildFragmentManager());
                    return;
                }
            }

            // Show no connection error if the request failed due to network error
            if (error == ServiceError.NO_CONNECTION) {
                MessageDialog.showNoConnectionError(getContext(), getChildFragmentManager());
            } else {
                MessageDialog.showUnknownError(getContext(), getChildFragmentManager());
            }
        });
    }
}
