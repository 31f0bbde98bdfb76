package com.ralritec.app.ui.messenger;

import androidx.lifecycle.LiveData;

import com.ralritec.app.callbacks.MessengerManager;
import com.ralritec.core.models.messenger.Conversation;

public class ConversationCreator extends MessengerBaseViewModel {

    public interface ConversationCallback {
        void onSuccess(Conversation conversation);

        void onFailure();
    }

    public LiveData<Conversation> getConversation(String id) {
        return database.getConversationDao().getConversationLiveData(id);
    }

    public void createConversation(int[] recipientUserIds, String title, ConversationCallback callback) {
        repository.createConversation("", recipientUserIds, title, new MessengerManager.RepositoryCallback<Conversation>() {
            @Override
            public void onSuccess(Conversation conversation) {
                // The local insert runs before the caller's onSuccess, so the caller is notified
                // only after the conversation has been handed to local storage.
                insertConversation(conversation);
                callback.onSuccess(conversation);
            }

            @Override
            public void onFailure() {
                callback.onFailure();
            }
        });
    }

    public void addParticipants(String conversationId, String messageText, int[] userIds,
                                MessengerManager.RepositoryCallback<Conversation> callback) {
        // Passes the caller's callback directly, so unlike createConversation nothing is stored
        // locally here.
        repository.addParticipants(conversationId, messageText, userIds, callback);
    }
}
