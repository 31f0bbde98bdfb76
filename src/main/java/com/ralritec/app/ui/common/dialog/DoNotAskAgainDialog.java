/*
 * Shows a rating prompt with a checkbox and reports the answer through AnswerListener.
 * createDialog builds the AlertDialog with this object as the click handler for both buttons. A
 * show listener copies the checkbox state into checked, and onClick passes the pressed button
 * together with that flag. setListener must be called for answers to be delivered; without a
 * listener, clicks are ignored.
 */
package com.ralritec.app.ui.common.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.ralritec.R;

public class DoNotAskAgainDialog extends AppDialog implements DialogInterface.OnClickListener
{
    /**
     * Null until setListener is called; while null, onClick returns without reporting anything.
     */
    private AnswerListener listener;

    /**
     * Last value of the checkbox; stays false if the user never touches the box.
     */
    private boolean checked;

    public void setListener(AnswerListener listener)
    {
        this.listener = listener;
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.AppDialogAccentTheme);
    }

    @Override public Dialog createDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppDialogTheme);
        builder.setTitle(R.string.rate_popup_title);
        builder.setMessage(R.string.rate_popup_text);
        builder.setPositiveButton(R.string.action_rate, this);
        builder.setNegativeButton(R.string.action_not_now, this);
        builder.setView(R.layout.dialog_checkbox);

        final Dialog dialog = builder.create();

        // The checkbox comes from the layout set on the builder, so it is looked up only once the
        // dialog is shown and its content exists.
        dialog.setOnShowListener((dialogInterface) -> {
            CheckBox checkbox = dialog.findViewById(R.id.checkbox);
            checkbox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                checked = isChecked;
            });
        });

        return dialog;
    }

    @Override public void onClick(DialogInterface dialog, int which)
    {
        if (listener == null)
        {
            return;
        }

        // Positive reports liked as true and negative as false, each with the current checkbox
        // flag; any other button reports nothing.
        switch (which)
        {
            case Dialog.BUTTON_POSITIVE:
                listener.onAnswer(true, checked);
                break;
            case Dialog.BUTTON_NEGATIVE:
                listener.onAnswer(false, checked);
                break;
        }
    }

    public interface AnswerListener
    {
        void onAnswer(boolean liked, boolean doNotAskAgain);
    }
}
