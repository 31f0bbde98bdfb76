/*
 * Handles the result of a request to leave a conversation: true finishes the settings fragment
 * with a result, false shows a no-connection error, and onFailure does nothing.
 */
package com.ralritec.app.ui.messenger;

import com.ralritec.app.callbacks.MessengerManager;
import com.ralritec.app.ui.common.dialog.MessageDialog;

class LeaveConfirmCallback implements MessengerManager.RepositoryCallback<Boolean> {
    final ConversationSettingsFragment fragment;

    LeaveConfirmCallback(ConversationSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(Boolean result) {
        // The outcome arrives in result, not through onFailure; only true closes the screen.
        if (result) {
            fragment.finishWithResult();
        } else {
            MessageDialog.showNoConnectionError(fragment.getContext(), fragment.getChildFragmentManager());
        }
    }

    @Override
    public void onFailure() {

    }
}
