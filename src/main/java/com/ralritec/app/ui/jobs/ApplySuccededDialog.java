/*
 * Shows a confirmation dialog built from a layout, with its title set on the dialog that AppDialog
 * creates; the OK button only dismisses it and passes nothing back.
 */
package com.ralritec.app.ui.jobs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralritec.R;
import com.ralritec.app.ui.common.dialog.AppDialog;

/**
 * Tells the user that the job application was sent. The only button closes it.
 */
public class ApplySuccededDialog extends AppDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_job_apply_succeeded, container, false);

        Button okButton = view.findViewById(R.id.ok_button);
        okButton.setOnClickListener(v -> dismiss());

        return view;
    }

    @Override
    public Dialog createDialog(Bundle savedInstanceState) {
        Dialog dialog = super.createDialog(savedInstanceState);
        // The title is set after the superclass has built the dialog, so it goes onto whatever
        // dialog AppDialog returns.
        dialog.setTitle(R.string.job_apply_succeeded_title);
        return dialog;
    }
}
