/*
 * Reusable single-field text dialog. Builder writes the title, button labels, message, hint,
 * initial value and flags into the fragment arguments under fixed keys. onCreate reads the title
 * and button texts, and bindViews reads the rest. Input is checked against the added
 * ValidationRules as the user types and again on the positive button, and the outcome is reported
 * through an optional TextInputCallback.
 */
package com.ralritec.app.ui.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.ralritec.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TextInputDialog extends AppInputDialog {

	/**
	 * Checked in insertion order; an empty list accepts any input.
	 */
	private List<ValidationRule> rules = new ArrayList<>();

	private EditText inputField;
	private TextInputLayout inputLayout;

	private TextInputCallback callback;

	public static Builder builder(Context context) {
		return new Builder<>(TextInputDialog.class, context);
	}

	/**
	 * The first rule whose pattern finds no match decides the error, so when two rules both fail
	 * only the first one's message is shown. With force false a new error is not displayed unless
	 * one is already shown. Typing therefore never raises an error before the first confirm, but
	 * it clears the error once the text becomes valid.
	 */
	private boolean validate(boolean force) {
		String input = inputField.getText().toString();
		String errorText = null;
		for (ValidationRule rule : rules) {
			if (!rule.pattern.matcher(input).find()) {
				errorText = rule.message;
				break;
			}
		}

		if (errorText == null) {
			inputLayout.setError(null);
			inputLayout.setErrorEnabled(false);
		} else {
			if (force || inputLayout.getError() != null) {
				inputLayout.setError(errorText);
				inputLayout.setErrorEnabled(true);
			}
		}

		return errorText == null;
	}

	@Override
	protected void bindViews(Dialog dialog) {
		inputLayout = dialog.findViewById(R.id.input_layout_text);
		inputField = dialog.findViewById(R.id.input_text);
		TextView messageView = dialog.findViewById(R.id.input_message);

		// Added before the initial value is set, so setText triggers an unforced check. With no
		// error shown yet, that check can only clear the error state.
		inputField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				validate(false);
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		Bundle args = getArguments();
		if (args != null) {
			String inputHint = args.getString("dialog_input_hint");
			String message = args.getString("dialog_message");
			String value = args.getString("dialog_value");
			if (value != null) {
				inputField.setText(value);
			}
			if (inputHint != null) {
				inputLayout.setHint(inputHint);
				inputLayout.setHintEnabled(true);
			} else {
				inputLayout.setHintEnabled(false);
			}
			if (message != null) {
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(message);
			} else {
				messageView.setVisibility(View.GONE);
			}
			if (args.getBoolean("dialog_select_value", false)) {
				// Selecting all the text before focusing lets the user replace the preset value
				// just by typing.
				inputField.setSelection(0, inputField.length());
				focusAndShowKeyboard(inputField);
			}
			if (args.getBoolean("dialog_multiline", false)) {
				inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			}
		}
	}

	public void addRule(Pattern pattern, String message) {
		rules.add(new ValidationRule(pattern, message));
	}

	public void setCallback(TextInputCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (callback != null) {
			callback.onCancelled();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			String title = args.getString("dialog_title");
			String posButton = args.getString("dialog_positive_button");
			String negButton = args.getString("dialog_negative_button");
			if (title != null) {
				setTitleText(title);
			}
			if (posButton != null) {
				setPositiveButtonText(posButton);
			}
			if (negButton != null) {
				setNegativeButtonText(negButton);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (callback != null) {
			callback.onDestroyed();
		}
	}

	@Override
	protected boolean onButtonClicked(int which) {
		// Without a callback the button neither validates nor reports anything, and the method
		// returns false.
		hideKeyboard();
		if (callback != null) {
			if (which == Dialog.BUTTON_POSITIVE) {
				// Keep the dialog open while the input is invalid
				if (!validate(true)) {
					return true;
				}
				callback.onConfirmed(inputField.getText().toString());
			} else {
				callback.onNegative();
			}
		}
		// Reached for the negative button and for valid positive input; true is returned only
		// above, to keep the dialog open.
		return false;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.dialog_text_input;
	}

	/**
	 * Only onConfirmed must be implemented; the other hooks do nothing by default. onCancelled
	 * comes from onCancel and onDestroyed from onDestroy, apart from any button press.
	 */
	public static abstract class TextInputCallback {
		public void onCancelled() {}
		public void onNegative() {}
		public abstract void onConfirmed(String value);
		public void onDestroyed() {}
	}

	public static class Builder<T extends TextInputDialog> {

		private Class<T> dialogClass;
		private Context context;

		private String title;
		private String message;
		private String value;
		private String hint;

		private String positiveText;
		private String negativeText;

		private boolean selectValue;
		private boolean multiline;

		public Builder(Class<T> dialogClass, Context context) {
			this.context = context;
			this.dialogClass = dialogClass;
		}

		/**
		 * Only non-null strings are written, so any text left unset keeps the dialog's default in
		 * onCreate and bindViews; the two booleans are always written. The dialog class is created
		 * reflectively, so it needs an accessible no-argument constructor.
		 */
		public T build() {
			T dialog = null;
			try {
				dialog = dialogClass.newInstance();
			} catch (Exception ignored) {
			}
			Bundle args = new Bundle();
			if (title != null) {
				args.putString("dialog_title", title);
			}
			if (message != null) {
				args.putString("dialog_message", message);
			}
			if (value != null) {
				args.putString("dialog_value", value);
			}
			if (hint != null) {
				args.putString("dialog_input_hint", hint);
			}
			if (positiveText != null) {
				args.putString("dialog_positive_button", positiveText);
			}
			if (negativeText != null) {
				args.putString("dialog_negative_button", negativeText);
			}
			args.putBoolean("dialog_select_value", selectValue);
			args.putBoolean("dialog_multiline", multiline);
			dialog.setArguments(args);
			return dialog;
		}

		/**
		 * The resource variants resolve the string at once with the builder's context.
		 */
		public Builder hint(int resId) {
			this.hint = context.getString(resId);
			return this;
		}

		public Builder hint(String hint) {
			this.hint = hint;
			return this;
		}

		public Builder message(int resId) {
			this.message = context.getString(resId);
			return this;
		}

		public Builder message(String message) {
			this.message = message;
			return this;
		}

		public Builder multiline(boolean multiLine) {
			this.multiline = multiLine;
			return this;
		}

		public Builder negativeButton(int resId) {
			this.negativeText = context.getString(resId);
			return this;
		}

		public Builder positiveButton(int resId) {
			this.positiveText = context.getString(resId);
			return this;
		}

		public Builder selectValue(boolean selectValue) {
			this.selectValue = selectValue;
			return this;
		}

		public Builder title(int resId) {
			this.title = context.getString(resId);
			return this;
		}

		public Builder value(String value) {
			this.value = value;
			return this;
		}
	}

	/**
	 * Pairs a pattern with the error text shown when that pattern finds no match in the input.
	 */
	public static class ValidationRule {
		private Pattern pattern;
		private String message;

		public ValidationRule(Pattern pattern, String message) {
			this.pattern = pattern;
			this.message = message;
		}
	}
}
