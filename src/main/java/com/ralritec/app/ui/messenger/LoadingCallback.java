package com.ralritec.app.ui.messenger;

import androidx.fragment.app.FragmentActivity;

import com.ralritec.app.callbacks.MessengerManager;
import com.ralritec.app.ui.common.dialog.LoadingDialog;
import com.ralritec.app.ui.common.dialog.MessageDialog;

class LoadingCallback implements MessengerManager.RepositoryCallback {

    final MessagingFragment fragment;
    final LoadingDialog dialog;

    LoadingCallback(MessagingFragment fragment, LoadingDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onSuccess(Object data) {
        // The local delete runs even when the fragment is no longer attached.
        fragment.viewModel.deleteLocalConversation(fragment.conversationId);
        if (fragment.getActivity() != null && fragment.canShowResult()) {
            fragment.showResult();
        }
    }

    @Override
    public void onFailure() {
        dialog.dismiss();
        FragmentActivity activity = fragment.getMainActivity();
        if (activity == null) return;
        MessageDialog.showNoConnectionError(activity, activity.getSupportFragmentManager());
    }
}
