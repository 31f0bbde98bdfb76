/*
 * Declares storage operations for Conversation and Message objects. Conversations are read by int
 * user id, by String conversation id or all together, and several reads come in both a plain form
 * and a LiveData form. Messages are fetched by user id, conversation id and a beforeLocalId
 * string. Writes cover single and bulk inserts, a conversation update, deletes per conversation,
 * per user or of everything, and marking conversations or everything read.
 */
package com.ralritec.core.room.dao;

import androidx.lifecycle.LiveData;

import com.ralritec.core.models.messenger.Conversation;
import com.ralritec.core.models.messenger.Message;

import java.util.List;

public interface ConversationDao {
    LiveData<List<Conversation>> getConversationsLiveData(int userId);

    List<Conversation> getConversationsByUser(int userId);

    LiveData<Conversation> getConversationLiveData(String conversationId);

    Conversation getConversation(String conversationId);

    List<Conversation> getAllConversations();

    List<Message> getMessages(int userId, String conversationId, String beforeLocalId);

    LiveData<List<Message>> getMessagesLiveData(String conversationId);

    void insertConversations(List<Conversation> conversations);

    void updateConversation(Conversation conversation);

    void insertMessage(Message message);

    void insertMessages(List<Message> messages);

    void deleteAllConversations();

    void deleteByUserId(int userId);

    void deleteAllMessages();

    void deleteConversation(String conversationId);

    void deleteMessagesByConversation(String conversationId);

    void markConversationRead(String conversationId);

    void updateMessagesByConversation(String conversationId);

    void markAllRead();

    void clearMessages();
}
