package com.ralritec.app.ui.messenger;

import androidx.lifecycle.LiveData;

import com.ralritec.app.App;
import com.ralritec.app.callbacks.MessengerManager;
import com.ralritec.core.models.messenger.Conversation;
import com.ralritec.core.models.messenger.Message;

import java.util.List;

public class ConversationViewModel extends MessengerStateViewModel {

    private String conversationId;
    private LiveData<Conversation> conversation;
    private LiveData<List<Message>> messages;
    private int conversationState;
    /**
     * Taken from the application singleton when the view model is built; every network call in
     * this class goes through it.
     */
    private MessengerManager conversationRepo = App.getInstance().getMessengerManager();

    private void loadConversation() {
        // Success is ignored here because the screen reads the conversation from the DAO LiveData
        // assigned below; only a failure is reported to the listener.
        conversationRepo.fetchConversation(conversationId, new MessengerManager.RepositoryCallback<Conversation>() {
            @Override
            public void onSuccess(Conversation data) {
            }

            @Override
            public void onFailure() {
                if (listener != null) {
                    listener.onFailure();
                }
            }
        });
        conversation = database.getConversationDao().getConversationLiveData(conversationId);
    }

    /**
     * Example: count 35 against a list of 20 triggers a recount, and with 3 internal messages the
     * offset becomes 17. Count 20 against a list of 25 is left alone, because the gap is not over
     * 10.
     */
    public void adjustOffset(List<Message> list) {
        int total = list.size();
        // Recount the offset when it no longer matches the list, leaving out internal messages
        if (count > total || total - count > 10) {
            for (Message message : list) {
                if (message.isInternal()) total--;
            }
            count = total;
        }
    }

    public void deleteMessage(Message message) {
        Conversation conversation = this.conversation.getValue();
        if (conversation != null && conversation.getLastMessage() != null
                && message.getLocalId().equals(conversation.getLastMessage().getLocalId())
                && messages.getValue() != null && messages.getValue().size() > 1) {
            // When the deleted message is the conversation's last message, the second element of
            // the current message list becomes the new last message; this needs at least two
            // loaded messages.
            conversation.setLastMessage(messages.getValue().get(1));
            insertConversation(conversation);
        }
        // The removal by local id runs whether or not the last message was replaced.
        conversationRepo.removeMessage(message.getLocalId());
    }

    public void updateState(Conversation conversation, int userId) {
        // 889: can reply, 890: pending request, 891: cannot respond
        conversationState = 889;
        // A null conversation leaves the state at 889.
        if (conversation == null) return;
        // Pending is checked first, so a pending conversation reports 890 even if canRespond is
        // false.
        if (conversation.isPending(userId)) {
            conversationState = 890;
        } else if (!conversation.canRespond(userId)) {
            conversationState = 891;
        }
    }

    public void loadParticipants(int[] userIds, MessengerManager.RepositoryCallback<Conversation> callback) {
        conversationRepo.fetchParticipants(userIds, callback);
    }

    public LiveData<Conversation> getConversation() {
        return conversation;
    }

    public LiveData<List<Message>> getMessages() {
        return messages;
    }

    public int getState() {
        return conversationState;
    }

    public void openConversation(String id, Runnable callback) {
        runAfterSync(null);
        conversationId = id;
        // With init true, the offset resets to 0 and the success path deletes this conversation's
        // stored messages before inserting the first page. messages is assigned only after these
        // calls start.
        loadMessages(true, callback);
        loadConversation();
        messages = database.getConversationDao().getMessagesLiveData(conversationId);
    }

    public void loadMessages(final boolean init, Runnable callback) {
        if (init) count = 0;
        // lastPosition blocks a second request for the same offset; -1 clears it
        if (lastPosition == count) return;
        lastPosition = count;
        // Requests 20 messages starting at offset count.
        conversationRepo.fetchMessages(count, 20, conversationId, new MessengerManager.MessagesCallback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> data) {
                app.getDbProvider().getDiskExecutor().execute(() -> {
                    for (Message msg : data) {
                        msg.setLocalId(msg.getRealId());
                    }
                    // The delete and the insert run in order on the disk executor, so the stored
                    // list is replaced rather than mixed with an earlier load.
                    if (init) database.getConversationDao().deleteMessagesByConversation(conversationId);
                    database.getConversationDao().insertMessages(data);
                    app.getDbProvider().getMainThreadExecutor().execute(() -> {
                        if (listener != null) listener.onProgress(data.size());
                    });
                });
                // count and lastPosition change on the callback's thread right away, without
                // waiting for the disk write. Example: after two pages of 20, count is 40 and the
                // next call fetches from 40.
                count += data.size();
                lastPosition = -1;
            }

            @Override
            public void onError(int code) {
                // onError resets lastPosition, so a later call at the same offset can load again.
                lastPosition = -1;
                // Only these two codes run the caller's callback; other codes just clear the
                // guard.
                if (code == 403 || code == 404) {
                    if (callback != null) callback.run();
                }
            }

            @Override
            public void onFailure() {
                lastPosition = -1;
            }
        });
    }

    public void resendMessage(Message message) {
        // The local copy is removed first, then the same text is sent again to the message's
        // conversation as a new message.
        conversationRepo.removeMessage(message.getLocalId());
        conversationRepo.sendMessage(message.getText(), message.getConversationId());
    }

    public void editMessage(String text, Message toUpdate) {
        // A null target sends a new message; otherwise the given message's text is updated.
        if (toUpdate == null) {
            conversationRepo.sendTextMessage(text);
        } else {
            conversationRepo.updateMessage(text, toUpdate);
        }
    }

    public void setReaction(int reaction, MessengerManager.RepositoryCallback callback) {
        // The reaction applies to the currently opened conversation id and the current user.
        conversationRepo.updateReaction(conversationId, conversationRepo.getCurrentUserId(), reaction, callback);
    }
}
