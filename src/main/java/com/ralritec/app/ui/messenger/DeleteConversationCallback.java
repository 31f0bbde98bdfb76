/*
 * Handles the result of a request to delete a conversation from the settings screen, using the
 * fragment's viewModel and conversationId fields. On success it dismisses the loading dialog,
 * deletes the local copy and finishes the fragment with a result. On failure it shows a
 * no-connection error, but only while the fragment's view is active.
 */
package com.ralritec.app.ui.messenger;

import com.ralritec.app.callbacks.MessengerManager;
import com.ralritec.app.ui.common.dialog.LoadingDialog;
import com.ralritec.app.ui.common.dialog.MessageDialog;

class DeleteConversationCallback implements MessengerManager.RepositoryCallback<Void> {
    final ConversationSettingsFragment fragment;
    final LoadingDialog loadingDialog;

    DeleteConversationCallback(ConversationSettingsFragment fragment, LoadingDialog loadingDialog) {
        this.fragment = fragment;
        this.loadingDialog = loadingDialog;
    }

    @Override
    public void onSuccess(Void result) {
        loadingDialog.dismiss();
        // The local row is deleted only after the request reports success.
        fragment.viewModel.deleteLocalConversation(fragment.conversationId);

        fragment.finishWithResult();
    }

    @Override
    public void onFailure() {
        // When the view is no longer active, nothing is shown and the loading dialog is left as it
        // is.
        if (fragment.isViewActive()) {
            loadingDialog.dismiss();
            MessageDialog.showNoConnectionError(
                    fragment.getContext(), fragment.getChildFragmentManager());
        }
    }
}
