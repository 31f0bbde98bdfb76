/*
 * Single-choice picker for reporting an item or deactivating a user, with a free-text box that
 * appears only when the last option is picked. Each static entry point configures a Builder and
 * attaches a listener. That listener maps the picked index to a reason code, shows a
 * LoadingDialog, sends the request and then shows a success or error message. The input views are
 * bound once the dialog is shown, and the positive button is rebound there so the listener fires
 * only after validate passes.
 */
package com.ralritec.app.ui.common.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceResult;

import java.util.regex.Pattern;

public class ReportDialog extends PickerDialog {

	private int lastOptionIndex = -1;

	private TextView inputView;
	private View inputWrapper;
	private TextInputLayout inputLayout;
	/**
	 * Callers send the free text only while this is true, that is, while the last option is
	 * selected.
	 */
	private boolean inputVisible;

	private Pattern validationPattern;
	private String validationMessage;

	public static void showDeactivateDialog(BaseActivity activity, int userId, boolean instant) {
		Builder<ReportDialog> builder = new Builder<>(activity, ReportDialog.class);
		builder.setTitle(R.string.deactivate_popup_title);
		builder.setItems(R.array.report_options_deactivate);
		builder.setSingleChoice();
		// With instant set, the account is deactivated directly through Profile/DeactivateUser.
		// Otherwise the action is filed as a ReportItem with item type 1 and shows different
		// success text.
		builder.setPositiveText(instant ? R.string.action_deactivate : R.string.action_confirm);
		builder.setNegativeText(R.string.action_cancel);
		builder.setListener((ReportDialog dialog, DialogInterface d, int which) -> {
			// The picked index is mapped to the server's reason code through a parallel int array,
			// so the options and values arrays must keep the same length and order.
			int reason = activity.getResources().getIntArray(R.array.report_option_deactivate_values)[which];
			String message = dialog.isInputVisible()? dialog.getInputText() : null;
			LoadingDialog loadingDialog = new LoadingDialog();
			loadingDialog.showDialog(activity.getSupportFragmentManager());
			if (instant) {
				App.getInstance().getWebService().request(ServiceResult.class, "Profile/DeactivateUser", ParamMap.create()
						.add("userId", userId)
						.add("reason", reason)
						.add("message", message), result -> {
					loadingDialog.dismiss();
					if (result.isSuccessful()) {
						MessageDialog.create(activity, R.string.deactivate_instant_successful_title, R.string.deactivate_instant_successful_message, R.string.action_close)
								.showDialog(activity.getSupportFragmentManager());
					} else {
						MessageDialog.showUnknownError(activity, activity.getSupportFragmentManager());
					}
				});
			} else {
				App.getInstance().getWebService().request(ServiceResult.class, "ReportItem", ParamMap.create()
						.add("reason", reason)
						.add("itemId", userId)
						.add("itemType", 1)
						.add("message", message), result -> {
					loadingDialog.dismiss();
					if (result.isSuccessful()) {
						MessageDialog.create(activity, R.string.deactivate_successful_title, R.string.deactivate_successful_message, R.string.action_close)
								.showDialog(activity.getSupportFragmentManager());
					} else {
						MessageDialog.showUnknownError(activity, activity.getSupportFragmentManager());
					}
				});
			}
		});
		ReportDialog dialog = builder.create();
		// "\\w+" is used with find, so text passes once it holds at least one letter, digit or
		// underscore anywhere; empty or whitespace-only text fails. Only this flow sets
		// validation, so report messages may be left empty.
		dialog.setValidation(Pattern.compile("\\w+"), activity.getString(R.string.report_reason_required));
		dialog.showDialog(activity.getSupportFragmentManager());
	}

	public static void showReportDialog(BaseActivity activity, int itemId, int itemType) {
		int optionsArrayRes = R.array.report_options;
		int valuesArrayRes = R.array.report_option_values;
		// Item type 6 uses the challenge-specific report reasons
		if (itemType == 6) {
			optionsArrayRes = R.array.report_options_challenge;
			valuesArrayRes = R.array.report_option_challenge_values;
		}
		Builder<ReportDialog> builder = new Builder<>(activity, ReportDialog.class);
		builder.setTitle(R.string.report_popup_title);
		builder.setItems(optionsArrayRes);
		builder.setSingleChoice();
		builder.setPositiveText(R.string.action_report);
		builder.setNegativeText(R.string.action_cancel);
		// Copied into an effectively final local so the lambda can capture it.
		int finalValuesArrayRes = valuesArrayRes;
		builder.setListener((ReportDialog dialog, DialogInterface d, int which) -> {
			int reason = activity.getResources().getIntArray(finalValuesArrayRes)[which];
			String message = dialog.isInputVisible()? dialog.getInputText() : null;
			LoadingDialog loadingDialog = new LoadingDialog();
			loadingDialog.showDialog(activity.getSupportFragmentManager());
			App.getInstance().getWebService().request(ServiceResult.class, "ReportItem", ParamMap.create()
					.add("reason", reason)
					.add("itemId", itemId)
					.add("itemType", itemType)
					.add("message", message), result -> {
				loadingDialog.dismiss();
				if (result.isSuccessful()) {
					MessageDialog.create(activity, R.string.report_successful_title, R.string.report_successful_message, R.string.action_close)
							.showDialog(activity.getSupportFragmentManager());
				} else {
					// Report failures are shown as a connection error, while the deactivate flow
					// shows a generic error.
					MessageDialog.showNoConnectionError(activity, activity.getSupportFragmentManager());
				}
			});
		});
		ReportDialog dialog = builder.create();
		dialog.showDialog(activity.getSupportFragmentManager());
	}

	@Override
	protected void onItemSelected(int i) {
		super.onItemSelected(i);
		// The index is read lazily from the live list on the first selection; with five options it
		// becomes 4. If no list view is found it stays -1, no real index matches, and the input
		// stays hidden.
		if (lastOptionIndex == -1) {
			Dialog dialog = getDialog();
			if (dialog instanceof AlertDialog) {
				ListView listView = ((AlertDialog) dialog).getListView();
				if (listView != null) {
					lastOptionIndex = listView.getCount() - 1;
				}
			}
		}
		// The last option reveals the free-text input
		if (i == lastOptionIndex) {
			inputWrapper.setVisibility(View.VISIBLE);
			inputView.requestFocus();
			this.inputVisible = true;
		} else {
			inputWrapper.setVisibility(View.GONE);
			this.inputVisible = false;
		}
	}

	public String getInputText() {
		return inputView.getText().toString();
	}

	public boolean isInputVisible() {
		return inputVisible;
	}

	public void setValidation(Pattern pattern, String message) {
		validationPattern = pattern;
		validationMessage = message;
	}

	public boolean validate() {
		return validate(true);
	}

	/**
	 * With force false, an error is rewritten only if one is already displayed. A message
	 * therefore first appears on a forced check from the positive button, and unforced calls later
	 * keep it current or clear it. Hidden input always passes.
	 */
	public boolean validate(boolean force) {
		if (isInputVisible() && validationPattern != null) {
			if (!validationPattern.matcher(inputView.getText().toString()).find()) {
				if (force || inputLayout.getError() != null) {
					inputLayout.setError(validationMessage);
					inputLayout.setErrorEnabled(true);
				}
				return false;
			}
			inputLayout.setError(null);
			inputLayout.setErrorEnabled(false);
		}
		return true;
	}

	@Override
	public Dialog createDialog(Bundle savedInstanceState) {
		Dialog dialog = super.createDialog(savedInstanceState);
		dialog.setOnShowListener(dialog1 -> {
			// The custom view added in buildAlertDialog exists only once the dialog is shown, so
			// the input views are bound here. The box starts hidden until onItemSelected reveals
			// it.
			inputWrapper = dialog.findViewById(R.id.input_wrapper);
			inputView = inputWrapper.findViewById(R.id.input_message);
			inputLayout = inputWrapper.findViewById(R.id.input_layout_message);
			inputWrapper.setVisibility(View.GONE);
			inputView.addTextChangedListener(new ReportTextWatcher(ReportDialog.this));
			// Clears the minimum height of the wrapper's parent and grandparent so the hidden
			// input area adds no extra space.
			ViewParent buttonBar = inputWrapper.getParent();
			if (buttonBar instanceof View) {
				((View) buttonBar).setMinimumHeight(0);
				buttonBar = buttonBar.getParent();
				if (buttonBar instanceof View) {
					((View) buttonBar).setMinimumHeight(0);
				}
			}
			// Only close the dialog once the input passes validation
			Button positiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
			if (positiveButton != null) {
				// Setting the button's own click listener bypasses AlertDialog's automatic
				// dismissal, so notifyListener and dismiss run only for valid input.
				positiveButton.setOnClickListener((v) -> {
					if (validate()) {
						notifyListener(dialog, getSelectedIndex());
						dialog.dismiss();
					}
				});
			}
		});
		return dialog;
	}

	@Override
	protected AlertDialog.Builder buildAlertDialog() {
		AlertDialog.Builder builder = super.buildAlertDialog();
		// createDialog depends on this layout to find input_wrapper and its fields.
		builder.setView(R.layout.view_report_input);
		return builder;
	}
}
