/*
 * Text-input dialog for saving code, with a "public" checkbox. When agreement is required,
 * checking public reveals a disclaimer box, and its checkbox must also be ticked before the
 * positive button is enabled. Both checkboxes report to the same onCheckedChanged, which reaches
 * the button through the dialog kept by bindViews.
 */
package com.ralritec.app.ui.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralritec.R;

public class SaveCodeDialog extends TextInputDialog implements CompoundButton.OnCheckedChangeListener {

	private CheckBox publicCheck;
	private View disclaimerBox;
	private CheckBox disclaimerCheck;

	private boolean agreementRequired;
	private Dialog dialog;

	public static Builder<SaveCodeDialog> builder(Context context) {
		return new Builder<>(SaveCodeDialog.class, context);
	}

	@Override
	protected void bindViews(Dialog dialog) {
		super.bindViews(dialog);
		publicCheck = dialog.findViewById(R.id.public_check);
		disclaimerCheck = dialog.findViewById(R.id.disclaimer_check);
		disclaimerBox = dialog.findViewById(R.id.disclaimer_box);
		TextView disclaimerView = dialog.findViewById(R.id.disclaimer_text);
		disclaimerView.setMovementMethod(LinkMovementMethod.getInstance());

		disclaimerBox.setVisibility(View.GONE);
		publicCheck.setOnCheckedChangeListener(this);
		disclaimerCheck.setOnCheckedChangeListener(this);

		// Kept so onCheckedChanged can reach the positive button, since only bindViews is handed
		// the dialog.
		this.dialog = dialog;
	}

	public boolean isPublic() {
		return publicCheck.isChecked();
	}

	/**
	 * Takes effect on the next checkbox change. While it is false the disclaimer stays hidden and
	 * the button state is never changed here.
	 */
	public void setAgreementRequired(boolean required) {
		this.agreementRequired = required;
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
		if (compoundButton == publicCheck && agreementRequired) {
			disclaimerBox.setVisibility(b? View.VISIBLE : View.GONE);
		}
		// Public code can only be saved once the disclaimer is accepted
		if (agreementRequired && dialog instanceof AlertDialog) {
			Button posButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
			if (posButton != null) {
				// Enabled unless public is checked without the disclaimer: public off gives
				// enabled, public on with disclaimer off gives disabled, and both on gives
				// enabled.
				posButton.setEnabled(!publicCheck.isChecked() || disclaimerCheck.isChecked());
			}
		}
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.dialog_save_code;
	}
}
