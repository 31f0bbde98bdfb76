/*
 * Builds an AlertDialog from a title, two button labels and a subclass layout, and stores these
 * settings so they can change both before and after the dialog exists. Each label setter stores
 * either a string resource or text, clearing the other, and applyButton pushes the stored value to
 * the real button once it is known. The buttons become available only when the show listener
 * fires. The listener then routes their clicks to onButtonClicked, calls bindViews and applies the
 * stored labels and enabled states again.
 */
package com.ralritec.app.ui.common.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import com.ralritec.R;

public abstract class AppInputDialog extends AppDialog {
    /**
     * A resource id of 0 means unset; the matching text field is used only when the id is 0.
     */
    private int titleRes;
    private int positiveRes;
    private int negativeRes;
    private CharSequence titleText;
    private CharSequence positiveText;
    private CharSequence negativeText;
    private Button positiveButton;
    private Button negativeButton;
    /**
     * Kept separately so that disabling a button before it exists still takes effect when the show
     * listener applies it.
     */
    private boolean positiveEnabled = true;
    private boolean negativeEnabled = true;

    /**
     * A null button means the dialog is not shown yet, and the stored values are applied later.
     * The setters keep at most one of the id and the text set, so at most one setText runs.
     */
    private void applyButton(Button button, int buttonTextRes, CharSequence buttonText, boolean buttonEnabled) {
        if (button != null) {
            if (buttonTextRes != 0) {
                button.setText(buttonTextRes);
            }
            if (buttonText != null) {
                button.setText(buttonText);
            }
            button.setEnabled(buttonEnabled);
        }
    }

    protected abstract void bindViews(Dialog dialog);

    protected abstract int getLayoutResId();

    /**
     * Return true to keep the dialog open; the default false lets every click dismiss it.
     */
    protected boolean onButtonClicked(int button) {
        return false;
    }

    protected void setNegativeButton(int textRes) {
        negativeRes = textRes;
        negativeText = null;
        applyButton(negativeButton, negativeRes, negativeText, negativeEnabled);
    }

    protected void setNegativeButtonText(CharSequence negativeButtonText) {
        negativeRes = 0;
        negativeText = negativeButtonText;
        applyButton(negativeButton, negativeRes, negativeText, negativeEnabled);
    }

    protected void setNegativeEnabled(boolean enabled) {
        negativeEnabled = enabled;
        applyButton(negativeButton, negativeRes, negativeText, negativeEnabled);
    }

    protected void setPositiveButton(int textRes) {
        positiveRes = textRes;
        positiveText = null;
        applyButton(positiveButton, positiveRes, positiveText, positiveEnabled);
    }

    protected void setPositiveButtonText(CharSequence positiveButtonText) {
        positiveRes = 0;
        positiveText = positiveButtonText;
        applyButton(positiveButton, positiveRes, positiveText, positiveEnabled);
    }

    protected void setPositiveEnabled(boolean enabled) {
        positiveEnabled = enabled;
        applyButton(positiveButton, positiveRes, positiveText, positiveEnabled);
    }

    /**
     * Before the dialog exists, only the field is stored and createDialog applies it. The text is
     * cleared so the builder does not fall back to it.
     */
    protected void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
        titleText = null;
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setTitle(this.titleRes);
        }
    }

    protected void setTitleText(CharSequence titleText) {
        titleRes = 0;
        this.titleText = titleText;
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setTitle(this.titleText);
        }
    }

    @Override
    public final Dialog createDialog(Bundle savedInstanceState) {
        // Buttons get null listeners, because AlertDialog's own click handling would dismiss on
        // every tap; the real handlers are attached in the show listener.
        androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(getContext(), R.style.AppDialogTheme);
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        } else if (titleText != null) {
            builder.setTitle(titleText);
        }
        if (positiveRes != 0) {
            builder.setPositiveButton(positiveRes, null);
        } else if (positiveText != null) {
            builder.setPositiveButton(positiveText, null);
        }
        if (negativeRes != 0) {
            builder.setNegativeButton(negativeRes, null);
        } else if (negativeText != null) {
            builder.setNegativeButton(negativeText, null);
        }
        int layoutId = getLayoutResId();
        // A layout id of 0 gives a dialog without a custom view.
        if (layoutId != 0) {
            builder.setView(layoutId);
        }
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialog1 -> {
            // The buttons are captured before bindViews, so setter calls made during binding apply
            // at once.
            positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            // Own click handling lets subclasses keep the dialog open
            if (positiveButton != null) {
                positiveButton.setOnClickListener(view -> {
                    if (!onButtonClicked(DialogInterface.BUTTON_POSITIVE)) {
                        dialog.dismiss();
                    }
                });
            }
            if (negativeButton != null) {
                negativeButton.setOnClickListener(view -> {
                    if (!onButtonClicked(DialogInterface.BUTTON_NEGATIVE)) {
                        dialog.dismiss();
                    }
                });
            }
            // Labels and enabled states are re-applied after binding, which also covers values set
            // before the dialog was shown.
            bindViews(dialog);
            applyButton(positiveButton, positiveRes, positiveText, positiveEnabled);
            applyButton(negativeButton, negativeRes, negativeText, negativeEnabled);
        });
        return dialog;
    }
}
