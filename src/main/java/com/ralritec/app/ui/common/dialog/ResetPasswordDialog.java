/*
 * Input dialog that asks for an email and requests a password reset. The positive button runs
 * submitRequest, which validates locally, disables the controls and sends ForgotPassword. When the
 * reply arrives the controls are re-enabled, and the dialog either dismisses with a success
 * message or shows the matching error.
 */
package com.ralritec.app.ui.common.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.ralritec.R;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceError;
import com.ralritec.core.web.ServiceResult;

import app.bundle.FormValidator;

public class ResetPasswordDialog extends AppInputDialog {

	private EditText emailInput;
	private TextInputLayout emailLayout;
	private FormValidator emailValidator;
	private LoadingView loadingView;

	private void submitRequest() {
		if (!validateEmail()) {
			return;
		}
		setLoading(true);
		// The trimmed email is sent, while validateEmail checks the raw text.
		String email = emailInput.getText().toString().trim();
		getApp().getWebService().request(ServiceResult.class, "ForgotPassword", ParamMap.create().add("email", email), result -> {
			// This runs before the isResumed check, so the controls are restored even when the
			// result is then ignored.
			setLoading(false);
			if (!isResumed()) {
				return;
			}
			if (result.isSuccessful()) {
				dismiss();
				MessageDialog.create(getContext(), R.string.reset_password_success_title, R.string.reset_password_success_message, R.string.action_ok)
						.showDialog(getFragmentManager());
			} else {
				ServiceError error = result.getError();
				// Fault 4: no account with this email
				if (error.hasFault(4)) {
					emailLayout.setError(getString(R.string.error_email_not_found));
				} else if (error == ServiceError.NO_CONNECTION) {
					MessageDialog.showNoConnectionError(getContext(), getFragmentManager());
				} else {
					MessageDialog.showUnknownError(getContext(), getFragmentManager());
				}
			}
		});
	}

	private void setLoading(boolean loading) {
		emailInput.setEnabled(!loading);
		emailLayout.setAlpha(loading? 0.5f : 1f);
		setPositiveEnabled(!loading);
		setNegativeEnabled(!loading);
		loadingView.setMode(loading? 1 : 0);
	}

	private boolean validateEmail() {
		// The validator returns an error message or null. Setting null clears any earlier error,
		// so one call both shows and resets the field state.
		String error = emailValidator.validateEmail(emailInput.getText().toString(), true);
		emailLayout.setError(error);
		return error == null;
	}

	@Override
	protected void bindViews(Dialog dialog) {
		emailInput = dialog.findViewById(R.id.input_email);
		emailLayout = dialog.findViewById(R.id.input_layout_email);
		loadingView = dialog.findViewById(R.id.loading_view);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleRes(R.string.reset_password_title);
		setNegativeButton(R.string.action_cancel);
		setPositiveButton(R.string.reset_password_button);
		emailValidator = new FormValidator(getContext());
	}

	@Override
	protected boolean onButtonClicked(int which) {
		if (which == Dialog.BUTTON_POSITIVE) {
			// Returning true keeps the dialog open while the request runs, as the invalid-input
			// path in TextInputDialog does; submitRequest dismisses it only on success.
			submitRequest();
			return true;
		}
		return false;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.dialog_reset_password;
	}
}
