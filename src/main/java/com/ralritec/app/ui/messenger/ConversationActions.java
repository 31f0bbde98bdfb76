/*
 * Thin view-model for actions on an existing conversation: it observes the conversation from the
 * local database DAO as LiveData and forwards mute, rename and delete requests to the inherited
 * repository. Results come back through the caller's callback, and no state is kept here.
 */
package com.ralritec.app.ui.messenger;

import androidx.lifecycle.LiveData;

import com.ralritec.app.callbacks.MessengerManager;
import com.ralritec.core.models.messenger.Conversation;

public class ConversationActions extends MessengerBaseViewModel {

    public LiveData<Conversation> getConversation(String id) {
        return database.getConversationDao().getConversationLiveData(id);
    }

    /**
     * The mute value is passed through as an int unchanged, and the callback receives a Boolean
     * result from the repository.
     */
    public void setMuted(String conversationId, int mute, MessengerManager.RepositoryCallback<Boolean> callback) {
        repository.setMuted(conversationId, mute, callback);
    }

    public void renameConversation(String conversationId, String title, MessengerManager.RepositoryCallback<Void> callback) {
        repository.renameConversation(conversationId, title, callback);
    }

    public void deleteConversation(String conversationId, MessengerManager.RepositoryCallback<Void> callback) {
        repository.deleteConversation(conversationId, callback);
    }
}
