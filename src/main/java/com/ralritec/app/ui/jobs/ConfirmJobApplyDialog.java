/*
 * Asks the user to confirm applying to a job, showing the user's avatar beside the company logo
 * passed in the arguments. Confirm calls the listener set through setListener, or, when that is
 * absent, applies through the parent JobDetailsFragment's view model. Both buttons close the
 * dialog.
 */
package com.ralritec.app.ui.jobs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.lifecycle.ViewModelProviders;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.common.dialog.AppDialog;
import com.ralritec.app.views.AvatarDraweeView;

public class ConfirmJobApplyDialog extends AppDialog implements View.OnClickListener {

    private OnConfirmListener listener;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_button:
                dismiss();
                break;
            case R.id.confirm_button:
                // The listener is not restored when the system recreates the dialog; the job
                // screen's view model, which outlives it, then applies.
                if (listener != null) {
                    listener.onConfirm();
                } else if (getParentFragment() instanceof JobDetailsFragment) {
                    ViewModelProviders.of(getParentFragment()).get(JobDetailsViewModel.class).applyToJob();
                }
                // The dialog closes after confirm even when there is neither a listener nor a
                // JobDetailsFragment parent, and then nothing is applied.
                dismiss();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_confirm_job_apply, container, false);

        AvatarDraweeView userAvatarDrawee = view.findViewById(R.id.user_avatar_drawee);
        userAvatarDrawee.setImageURI(getApp().getUserManager().getAvatarUrl());
        userAvatarDrawee.setUser(getApp().getUserManager().getProfile());
        SimpleDraweeView companyAvatarDrawee = view.findViewById(R.id.company_avatar_drawee);
        // The placeholder tint is set before the image URI, so the company icon shows while the
        // logo loads.
        ColorUtils.setPlaceholderTint(companyAvatarDrawee, R.drawable.ic_company);
        // Arguments are required here; the logo URL is read from the key that JobDetailsFragment
        // fills in.
        Bundle args = getArguments();
        companyAvatarDrawee.setImageURI(args.getString("extraCompanyAvatarUrl"));
        Button confirmButton = view.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(this);

        Button cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);

        return view;
    }

    @Override
    public Dialog createDialog(Bundle savedInstanceState) {
        Dialog dialog = super.createDialog(savedInstanceState);
        dialog.setTitle(R.string.confirm_apply);
        return dialog;
    }

    /**
     * The listener lives only in this field and is not saved with the instance state.
     */
    public void setListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * Called when the user presses confirm, just before the dialog dismisses itself.
     */
    public interface OnConfirmListener{
        void onConfirm();
    }
}
