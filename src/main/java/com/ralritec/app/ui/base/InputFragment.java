/*
 * Base fragment for account forms with up to four optional fields: name, email, password and
 * password confirmation. bindInputs must run once the view exists; it finds each field by id and,
 * for those present, its layout, and registers this fragment as their focus and key listener.
 * Validation runs per field when focus leaves it and for every present field in validateAll,
 * showing FormValidator's message on the matching layout, while applyServiceErrors maps server
 * faults onto the same layouts.
 */
package com.ralritec.app.ui.base;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.ralritec.R;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.core.web.ServiceError;

import app.bundle.FormValidator;

public abstract class InputFragment extends AppFragment implements View.OnKeyListener, View.OnFocusChangeListener
{
	/**
	 * Created in bindInputs, so validateField and validateAll must not run before it.
	 */
	protected FormValidator validator;
	protected TextInputLayout nameLayout, emailLayout, passwordLayout, passwordCopyLayout;
	protected EditText nameInput, emailInput, passwordInput, passwordCopyInput;
	private boolean suppressErrorText;
	
	protected void bindInputs(View view)
	{
		validator = new FormValidator(getContext());
		nameInput = view.findViewById(R.id.input_name);
		emailInput = view.findViewById(R.id.input_email);
		passwordInput = view.findViewById(R.id.input_password);
		passwordCopyInput = view.findViewById(R.id.input_password_copy);
		
		if (nameInput != null)
		{
			// A layout is looked up only when its input exists; a form without the input leaves
			// both null and the field is skipped everywhere.
			nameLayout = view.findViewById(R.id.input_layout_name);
			nameInput.setOnFocusChangeListener(this);
			nameInput.setOnKeyListener(this);
		}
		
		if (emailInput != null)
		{
			emailLayout = view.findViewById(R.id.input_layout_email);
			emailInput.setOnFocusChangeListener(this);
			emailInput.setOnKeyListener(this);
		}
		
		if (passwordInput != null)
		{
			passwordLayout = view.findViewById(R.id.input_layout_password);
			passwordInput.setOnFocusChangeListener(this);
			passwordInput.setOnKeyListener(this);
		}
		
		if (passwordCopyInput != null)
		{
			passwordCopyLayout = view.findViewById(R.id.input_layout_password_copy);
			passwordCopyInput.setOnFocusChangeListener(this);
			passwordCopyInput.setOnKeyListener(this);
		}
	}
	
	/**
	 * Picks the validator method and layout by identity against the bound inputs; any other field
	 * is not validated and returns null. The returned error is also set on the layout, so a null
	 * result clears an earlier message.
	 */
	protected String validateField(EditText field, boolean obligatory)
	{
		FormValidator v = validator;
		String value = field.getText().toString();
		String error = null;
		TextInputLayout target = null;
		
		if (field == nameInput)
		{
			target = nameLayout;
			error = v.validateName(value, obligatory);
		}
		else if (field == emailInput)
		{
			target = emailLayout;
			error = v.validateEmail(value, obligatory);
		}
		else if (field == passwordInput)
		{
			target = passwordLayout;
			error = v.validatePassword(value, obligatory);
		}
		else if (field == passwordCopyInput)
		{
			target = passwordCopyLayout;
			// The confirmation is checked against the current password text, so the password input
			// must be bound whenever the copy input is.
			error = v.validatePasswordCopy(passwordInput.getText().toString(), value, obligatory);
		}
		
		if (target != null)
		{
			target.setError(error);
		}
		
		return error;
	}
	
	protected boolean validateAll()
	{
		boolean ok = true;
		
		if (emailInput != null)
		{
			// &= evaluates every call, so each present field is checked and shows its own error
			// rather than stopping at the first failure.
			ok &= validateField(emailInput, true) == null;
		}
		
		if (nameInput != null)
		{
			ok &= validateField(nameInput, true) == null;
		}
		
		if (passwordInput != null)
		{
			ok &= validateField(passwordInput, true) == null;
		}
		
		if (passwordCopyInput != null)
		{
			ok &= validateField(passwordCopyInput, true) == null;
		}
		
		return ok;
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// Returning false leaves every key event to default handling; subclasses may override to
		// react to keys.
		return false;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		if (!hasFocus && v instanceof EditText)
		{
			// Leaving a field validates it with obligatory false; only validateAll passes true.
			validateField((EditText) v, false);
		}
	}
	
	/**
	 * Returns true when at least one fault was shown on a field or the dialog for fault 256 was
	 * raised, letting the caller skip its generic error. Fault 16 is checked before 4, so with
	 * both only the registered-email text appears.
	 */
	protected boolean applyServiceErrors(ServiceError error)
	{
		boolean ok;
		
		if (emailLayout != null && error.hasFault(16))
		{
			// With suppressErrorText a single space is set, so the layout enters its error state
			// without visible text.
			emailLayout.setError(suppressErrorText ? " " : getString(R.string.error_email_registered));
			ok = true;
		}
		else if (emailLayout != null && error.hasFault(4))
		{
			emailLayout.setError(suppressErrorText ? " " : getString(R.string.error_email_invalid));
			ok = true;
		}
		else
		{
			ok = false;
		}
		
		if (passwordLayout != null && error.hasFault(32))
		{
			passwordLayout.setError(suppressErrorText ? " " : getString(R.string.error_password_invalid));
			ok = true;
		}
		
		if (nameLayout != null && error.hasFault(8))
		{
			nameLayout.setError(suppressErrorText ? " " : getString(R.string.error_name_invalid));
			ok = true;
		}
		
		// Fault 256 returns true whatever the field checks found, after showing its dialog in the
		// child fragment manager.
		if (error.hasFault(256))
		{
			MessageDialog.create(getContext(), R.string.blocked_account_popup_title, R.string.blocked_account_popup_message, R.string.action_ok).showDialog(getChildFragmentManager());
			return true;
		}

		return ok;
	}
}
