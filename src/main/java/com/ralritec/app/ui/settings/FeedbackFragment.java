/*
 * Collects a feedback message and a type chosen from a spinner, then sends both as the
 * SendFeedback request. The message is checked on every edit and again on send, so sending stops
 * while the text is blank. On success a non-cancelable dialog confirms the send and leaves the
 * screen, while any failed result shows the no-connection dialog. The activity's input mode is on
 * while this fragment is resumed and off once it pauses.
 */
package com.ralritec.app.ui.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.common.dialog.LoadingDialog;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceResult;

import app.bundle.StringUtils;
import app.courses.CurrentUser;

public class FeedbackFragment extends AppFragment {

	Spinner typeSpinner;

	private EditText feedbackText;
	private TextInputLayout feedbackLayout;

	@Override
	public boolean shouldShowToolbar() {
		return false;
	}

	/**
	 * Sets or clears the error on the layout and returns true only for text that is not blank.
	 */
	private boolean validateFeedback(String feedback) {
		int errorResId = 0;
		if (StringUtils.isBlank(feedback)) {
			errorResId = R.string.feedback_text_error;
		}
		feedbackLayout.setError(errorResId == 0 ? null : getString(errorResId));
		return (errorResId == 0);
	}

	/**
	 * Cancel is disabled, so the single button, which clears the back stack, is the only way to
	 * close it.
	 */
	public void showSentDialog() {
		MessageDialog.Builder builder = MessageDialog.newBuilder(getContext());
		builder.setTitle(R.string.feedback_send_dialog_title);
		builder.setMessage(R.string.feedback_send_dialog_text);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.feedback_send_dialog_button);
		builder.setListener(which -> {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				clearBackStack();
			}
		});
		builder.create().show(getChildFragmentManager(), null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleRes(R.string.page_title_feedback);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_feedback, container, false);


		final AvatarDraweeView userAvatar = (AvatarDraweeView) rootView.findViewById(R.id.user_avatar);
		final TextView userNameText = (TextView) rootView.findViewById(R.id.user_name);
		final Button sendButton = (Button) rootView.findViewById(R.id.send_feedback);
		feedbackText = (EditText) rootView.findViewById(R.id.feedback_text);
		typeSpinner = (Spinner) rootView.findViewById(R.id.spinner);
		feedbackLayout = (TextInputLayout) rootView.findViewById(R.id.feedback_text_layout);
		// set user data
		CurrentUser user = getApp().getUserManager();
		userNameText.setText(user.getUserName());
		userAvatar.setUser(user.getProfile());
		userAvatar.setImageURI(user.getAvatarUrl());

		// init spinner
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
				R.array.feedback_type, R.layout.view_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
		// Entries come from the feedback_type string array, and the selected entry's text is sent
		// as the type.
		typeSpinner.setAdapter(adapter);

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stops the send when the text is blank, which also puts the error under the
				// field.
				if (!validateFeedback(feedbackText.getText().toString())) {
					return;
				}

				final LoadingDialog progressDialog = new LoadingDialog();
				progressDialog.showDialog(getFragmentManager());
				getApp().getWebService().request(ServiceResult.class, "SendFeedback", ParamMap.create()
								.add("type", typeSpinner.getSelectedItem().toString())
								.add("message", feedbackText.getText().toString()),
						result -> {
							progressDialog.dismiss();
							// The reply can arrive after the view is gone, so dialogs are shown
							// only while the view is active. The progress dialog is dismissed
							// either way.
							if (!isViewActive()) {
								return;
							}
							if (result.isSuccessful()) {
								showSentDialog();
							} else {
								MessageDialog.showNoConnectionError(getContext(), getChildFragmentManager());
							}
						});
			}
		});

		// Revalidates after each change, so the error appears or clears as the user types.
		feedbackText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				validateFeedback(s.toString());
			}
		});
		return rootView;
	}

	/**
	 * Paired with onPause, so input mode is on only while this screen is in front.
	 */
	@Override
	public void onResume() {
		super.onResume();
		getMainActivity().enableInputMode();
	}

	@Override
	public void onPause() {
		super.onPause();
		getMainActivity().disableInputMode();
	}
}
