/*
 * Applies the result of a request to remove a participant to the settings fragment. On true it
 * updates, in order, the conversation model, its stored copy, the participants list, the list
 * adapter and the displayed group name. On false it shows a short no-connection snackbar instead;
 * onFailure does nothing.
 */
package com.ralritec.app.ui.messenger;

import com.google.android.material.snackbar.Snackbar;
import com.ralritec.R;
import com.ralritec.app.callbacks.MessengerManager;
import com.ralritec.core.models.messenger.Participant;

class RemoveParticipantCallback implements MessengerManager.RepositoryCallback<Boolean> {
    final ConversationSettingsFragment fragment;
    final Participant participant;

    RemoveParticipantCallback(ConversationSettingsFragment fragment, Participant participant) {
        this.fragment = fragment;
        this.participant = participant;
    }

    @Override
    public void onSuccess(Boolean result) {
        if (result) {
            fragment.conversation.removeParticipant(participant);
            // The conversation is saved again after the removal, so the stored copy matches what
            // the screen shows.
            fragment.viewModel.insertConversation(fragment.conversation);
            fragment.participants.remove(participant);
            fragment.participantsAdapter.removeItem(participant);
            // The group name is recomputed from the updated conversation for the current user.
            fragment.groupNameTextView.setText(fragment.conversation.getDisplayName(
                    fragment.getApp().getUserManager().getUserId(), fragment.getContext()));
        } else {
            Snackbar.make(fragment.getRootView(), R.string.snack_no_connection, Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFailure() {

    }
}
