package app.bundle;

import android.app.Dialog;

import androidx.fragment.app.DialogFragment;

/**
 * Helpers for dialogs that factory methods (such as MessageDialog.showUnknownError) have already
 * handed to a FragmentManager.
 */
public final class DialogUtils {

    private DialogUtils() {
    }

    /**
     * Brings back a dialog whose window was created but hidden; a dialog still waiting for its
     * fragment transaction is shown by that transaction. Returns the same dialog.
     */
    public static <T extends DialogFragment> T showDialog(T dialogFragment) {
        Dialog dialog = dialogFragment.getDialog();
        if (dialog != null && !dialog.isShowing() && dialogFragment.isAdded()) {
            dialog.show();
        }
        return dialogFragment;
    }

    /**
     * Takes the result of a when used as an expression, so the compiler insists that every case
     * is covered. Returns the value unchanged.
     */
    public static <T> T exhaustive(T value) {
        return value;
    }
}
