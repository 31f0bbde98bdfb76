package com.ralritec.app.callbacks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralritec.app.data.remote.RetroApiBuilder;
import com.ralritec.app.data.remote.api.MessengerApiService;
import com.ralritec.app.ui.notifications.NotificationsController;
import com.ralritec.core.models.Profile;
import com.ralritec.core.models.messenger.Conversation;
import com.ralritec.core.models.messenger.Message;
import com.ralritec.core.models.messenger.Participant;
import com.ralritec.core.room.AppDatabase;
import com.ralritec.core.room.dao.ConversationDao;
import com.ralritec.core.web.AuthResult;
import com.ralritec.core.web.WebService;

import app.courses.CurrentUser;
import app.courses.StorageHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The messenger: talks to the messenger service, keeps conversations and messages in the local
 * database, and turns new messages into notifications. Screens read the database through LiveData;
 * results of server calls reach callers on the main thread, while database work runs on the disk
 * executor. While the app is in the foreground the conversation list is synced periodically;
 * pushes bring messages in the background.
 */
public class MessengerManager {

    public interface RepositoryCallback<T> {
        void onSuccess(T data);

        void onFailure();
    }

    /**
     * onError gets the HTTP status of a refused request (403 when the user may not read the
     * conversation, 404 when it is gone); onFailure means no answer came.
     */
    public interface MessagesCallback<T> {
        void onSuccess(T data);

        void onError(int code);

        void onFailure();
    }

    public interface TypingListener {
        void onTypingChanged(int conversationId, boolean typing);
    }

    /**
     * The access token the messenger service accepts. It is the one the REST clients send, so a
     * token refreshed here is used by every authenticated call.
     */
    public class Session {
        public void setAccessToken(String accessToken) {
            userManager.setAuthToken(accessToken);
        }

        public String getAuthorizationHeader() {
            return userManager.getAuthToken();
        }
    }

    /**
     * Sending a message. The service answers with the stored message.
     */
    interface MessageSender {
        @PUT("conversations/{id}/messages")
        Call<Message> sendMessage(@Path("id") String conversationId, @Query("text") String text);
    }

    private static final long SYNC_INTERVAL_MILLIS = 30000L;
    private static final int SYNC_PAGE_SIZE = 20;
    private static final String KEY_ENABLED = "messenger_enabled";
    private static final String KEY_MUTED = "messenger_muted_conversations";

    final Executor executor;
    final AppDatabase database;

    private final MessengerApiService api;
    private final MessageSender sender;
    private final CurrentUser userManager;
    private final WebService webService;
    private final NotificationsController notifications;
    private final StorageHelper storage;
    private final Session session = new Session();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable syncTask = this::runPeriodicSync;

    private boolean synced;
    private boolean syncing;
    private boolean foreground;
    private String activeConversationId;
    /**
     * Message notifications held back while a screen blocked popups, by conversation id.
     */
    private final Map<String, List<Message>> heldNotifications = new LinkedHashMap<>();

    /**
     * Server calls run on Retrofit's own threads, so the network executor is not needed here.
     */
    public MessengerManager(Context context, AppDatabase database, MessengerApiService api, Executor diskExecutor,
                            Executor networkExecutor, CurrentUser userManager, WebService webService,
                            NotificationsController notifications, StorageHelper storage) {
        this.database = database;
        this.api = api;
        this.executor = diskExecutor;
        this.userManager = userManager;
        this.webService = webService;
        this.notifications = notifications;
        this.storage = storage;
        this.sender = RetroApiBuilder.getClient(RetroApiBuilder.BASE_URL_MESSENGER).create(MessageSender.class);
    }

    private ConversationDao dao() {
        return database.getConversationDao();
    }

    public WebService getWebService() {
        return webService;
    }

    public Session getSession() {
        return session;
    }

    public int getCurrentUserId() {
        return userManager.getUserId();
    }

    private boolean isEnabled() {
        return storage.getBoolean2(KEY_ENABLED, true);
    }

    /* connection */

    /**
     * Asks the messenger service for an access token for the signed-in user.
     */
    public void authenticate(RepositoryCallback<Void> callback) {
        enqueue(api.authenticate(userManager.getUserId()), new RepositoryCallback<AuthResult>() {
            @Override
            public void onSuccess(AuthResult result) {
                if (result != null && result.getAccessToken() != null) {
                    session.setAccessToken(result.getAccessToken());
                    if (callback != null) callback.onSuccess(null);
                } else if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure() {
                if (callback != null) callback.onFailure();
            }
        });
    }

    public boolean isSynced() {
        return synced;
    }

    /**
     * Stores the first page of accepted conversations and of requests. Conversations whose last
     * message changed since the previous sync announce that message, unless it is the user's own
     * or the conversation is open.
     */
    public void sync(RepositoryCallback<Void> callback) {
        if (!userManager.isLoggedIn() || !isEnabled()) {
            if (callback != null) callback.onFailure();
            return;
        }
        syncing = true;
        boolean announce = synced;
        loadConversations(0, SYNC_PAGE_SIZE, true, new RepositoryCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> accepted) {
                loadConversations(0, SYNC_PAGE_SIZE, false, new RepositoryCallback<List<Conversation>>() {
                    @Override
                    public void onSuccess(List<Conversation> requests) {
                        List<Conversation> all = new ArrayList<>(accepted);
                        all.addAll(requests);
                        executor.execute(() -> {
                            List<Conversation> changed = new ArrayList<>();
                            for (Conversation conversation : all) {
                                Conversation stored = dao().getConversation(conversation.getId());
                                if (announce && hasNewMessage(stored, conversation)) {
                                    changed.add(conversation);
                                }
                            }
                            dao().insertConversations(all);
                            mainHandler.post(() -> {
                                synced = true;
                                syncing = false;
                                for (Conversation conversation : changed) {
                                    announce(conversation, Collections.singletonList(conversation.getLastMessage()));
                                }
                                if (callback != null) callback.onSuccess(null);
                            });
                        });
                    }

                    @Override
                    public void onFailure() {
                        syncing = false;
                        if (callback != null) callback.onFailure();
                    }
                });
            }

            @Override
            public void onFailure() {
                syncing = false;
                if (callback != null) callback.onFailure();
            }
        });
    }

    private boolean hasNewMessage(Conversation stored, Conversation fetched) {
        Message last = fetched.getLastMessage();
        if (last == null || last.getId() == null || last.getUserId() == getCurrentUserId()) {
            return false;
        }
        return stored == null || stored.getLastMessage() == null || !last.getId().equals(stored.getLastMessage().getId());
    }

    /**
     * Called as the app comes to the foreground or goes to the background. Periodic syncing runs
     * only in the foreground.
     */
    public void setForeground(boolean foreground) {
        this.foreground = foreground;
        mainHandler.removeCallbacks(syncTask);
        if (foreground) {
            mainHandler.post(syncTask);
        }
    }

    private void runPeriodicSync() {
        if (!foreground) {
            return;
        }
        if (!syncing && webService.isNetworkAvailable()) {
            sync(null);
        }
        mainHandler.postDelayed(syncTask, SYNC_INTERVAL_MILLIS);
    }

    /**
     * Starts over after the connection or the language changed: the next sync reloads everything
     * without announcing it.
     */
    public void reconnect(boolean networkAvailable) {
        synced = false;
        if (networkAvailable && isEnabled()) {
            sync(null);
        }
    }

    /**
     * The user's messenger setting. Turned off, nothing is synced or announced.
     */
    public void setEnabled(boolean enabled) {
        storage.setBoolean(KEY_ENABLED, enabled);
        if (enabled) {
            reconnect(webService.isNetworkAvailable());
        } else {
            heldNotifications.clear();
        }
    }

    /* conversations */

    public void loadConversations(int from, int count, boolean isAccepted, RepositoryCallback<List<Conversation>> callback) {
        enqueue(api.getConversations(from, count, isAccepted), callback);
    }

    /**
     * Fetches the conversation and stores it before the callback runs. Until the callback of
     * fetchMessages or another open, the conversation counts as the open one, so its new messages
     * are not announced.
     */
    public void fetchConversation(String conversationId, RepositoryCallback<Conversation> callback) {
        activeConversationId = conversationId;
        enqueue(api.getConversation(conversationId), new RepositoryCallback<Conversation>() {
            @Override
            public void onSuccess(Conversation conversation) {
                if (conversation == null) {
                    callback.onFailure();
                    return;
                }
                executor.execute(() -> {
                    dao().updateConversation(conversation);
                    mainHandler.post(() -> callback.onSuccess(conversation));
                });
                markSeen(conversation);
            }

            @Override
            public void onFailure() {
                callback.onFailure();
            }
        });
    }

    /**
     * The conversation screen is left, so its new messages are announced again.
     */
    public void closeConversation(String conversationId) {
        if (conversationId != null && conversationId.equals(activeConversationId)) {
            activeConversationId = null;
        }
    }

    /**
     * Refreshes one stored conversation from the service; failures are ignored.
     */
    public void syncConversation(String conversationId) {
        api.getConversation(conversationId).enqueue(new Callback<Conversation>() {
            @Override
            public void onResponse(Call<Conversation> call, Response<Conversation> response) {
                if (response.isSuccessful() && response.body() != null) {
                    new RunnableConversationCallback(MessengerManager.this, null).onSuccess(response.body());
                }
            }

            @Override
            public void onFailure(Call<Conversation> call, Throwable t) {
            }
        });
    }

    /**
     * Finds the conversation between the user and the given users. It succeeds with null when
     * there is none yet; a found conversation is stored.
     */
    public void fetchParticipants(int[] userIds, RepositoryCallback<Conversation> callback) {
        api.findConversation(userIds).enqueue(new Callback<Conversation>() {
            @Override
            public void onResponse(Call<Conversation> call, Response<Conversation> response) {
                Conversation conversation = response.isSuccessful() ? response.body() : null;
                if (!response.isSuccessful() && response.code() != 404) {
                    callback.onFailure();
                    return;
                }
                if (conversation == null) {
                    callback.onSuccess(null);
                    return;
                }
                executor.execute(() -> {
                    dao().updateConversation(conversation);
                    mainHandler.post(() -> callback.onSuccess(conversation));
                });
            }

            @Override
            public void onFailure(Call<Conversation> call, Throwable t) {
                callback.onFailure();
            }
        });
    }

    public void createConversation(String message, int[] userIds, String name, RepositoryCallback<Conversation> callback) {
        enqueue(api.createConversation(message, userIds, name), callback);
    }

    /**
     * Adds users to a group, renaming it when a name is given.
     */
    public void addParticipants(String conversationId, String name, int[] userIds, RepositoryCallback<Conversation> callback) {
        enqueue(api.addParticipants(conversationId, userIds, name), callback);
    }

    public void renameConversation(String conversationId, String name, RepositoryCallback<Void> callback) {
        enqueue(api.renameConversation(conversationId, name), new RepositoryCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                executor.execute(() -> {
                    Conversation conversation = dao().getConversation(conversationId);
                    if (conversation != null) {
                        conversation.setName(name);
                        dao().updateConversation(conversation);
                    }
                });
                callback.onSuccess(null);
            }

            @Override
            public void onFailure() {
                callback.onFailure();
            }
        });
    }

    /**
     * Deletes the conversation on the service, then its local rows.
     */
    public void deleteConversation(String conversationId, RepositoryCallback<Void> callback) {
        enqueue(api.deleteConversation(conversationId), new RepositoryCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                executor.execute(() -> {
                    dao().deleteConversation(conversationId);
                    dao().deleteMessagesByConversation(conversationId);
                });
                callback.onSuccess(null);
            }

            @Override
            public void onFailure() {
                callback.onFailure();
            }
        });
    }

    /**
     * Removes a participant from a group; removing the user means leaving it. The stored
     * conversation is refreshed afterwards. The callback gets false when the service could not be
     * reached or refused.
     */
    public void removeParticipant(String conversationId, int userId, RepositoryCallback<Boolean> callback) {
        enqueue(api.deleteParticipant(conversationId, userId), new RepositoryCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                syncConversation(conversationId);
                callback.onSuccess(true);
            }

            @Override
            public void onFailure() {
                callback.onSuccess(false);
            }
        });
    }

    /**
     * Sets the user's status in the conversation, which is how a request is accepted or declined.
     * The stored conversation is refreshed afterwards.
     */
    public void updateReaction(String conversationId, int userId, int status, RepositoryCallback callback) {
        enqueue(api.updateParticipantStatus(conversationId, userId, status), new RepositoryCallback<Void>() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Void data) {
                syncConversation(conversationId);
                if (callback != null) callback.onSuccess(null);
            }

            @Override
            public void onFailure() {
                if (callback != null) callback.onFailure();
            }
        });
    }

    /**
     * Muting is kept on the device: a muted conversation is still synced but never announced.
     */
    public void setMuted(String conversationId, int mute, RepositoryCallback<Boolean> callback) {
        Set<String> muted = new HashSet<>(storage.getStringSet2(KEY_MUTED));
        if (mute != 0) {
            muted.add(conversationId);
        } else {
            muted.remove(conversationId);
        }
        storage.setStringSet(KEY_MUTED, muted);
        callback.onSuccess(true);
    }

    private boolean isMuted(String conversationId) {
        return storage.getStringSet2(KEY_MUTED).contains(conversationId);
    }

    public void searchFollowers(String query, RepositoryCallback<List<Participant>> callback) {
        enqueue(api.searchParticipants(query == null ? "" : query, 0, SYNC_PAGE_SIZE), callback);
    }

    public void searchUsers(String query, int[] selectedUserIds, RepositoryCallback<List<Profile>> callback) {
        enqueue(api.searchUsers(query == null ? "" : query, 0, SYNC_PAGE_SIZE,
                selectedUserIds == null ? new int[0] : selectedUserIds), callback);
    }

    public void loadUnreadCount(RepositoryCallback<Integer> callback) {
        enqueue(api.getNotificationCount(), callback);
    }

    /* messages */

    /**
     * Pages messages newest first. The caller stores them.
     */
    public void fetchMessages(int from, int count, String conversationId, MessagesCallback<List<Message>> callback) {
        activeConversationId = conversationId;
        api.getMessages(conversationId, from, count).enqueue(new Callback<List<Message>>() {
            @Override
            public void onResponse(Call<List<Message>> call, Response<List<Message>> response) {
                if (response.isSuccessful()) {
                    List<Message> messages = response.body();
                    callback.onSuccess(messages != null ? messages : new ArrayList<>());
                } else {
                    callback.onError(response.code());
                }
            }

            @Override
            public void onFailure(Call<List<Message>> call, Throwable t) {
                callback.onFailure();
            }
        });
    }

    /**
     * Shows the message at once as a local copy, then sends it. The service's message replaces the
     * copy; if sending fails the copy stays, marked unsent, so it can be sent again.
     */
    public void sendMessage(String text, String conversationId) {
        Message local = new Message();
        local.setLocalId(UUID.randomUUID().toString());
        // Until the server answers with its own id, the local id stands in for it.
        local.setRealId(local.getLocalId());
        local.setConversationId(conversationId);
        local.setUserId(getCurrentUserId());
        local.setDate(new Date());
        local.setText(text);
        local.setInternal(true);
        executor.execute(() -> {
            dao().insertMessage(local);
            Conversation conversation = dao().getConversation(conversationId);
            if (conversation != null) {
                conversation.setLastMessage(local);
                conversation.setLastActionDate(local.getDate());
                dao().updateConversation(conversation);
            }
        });
        sender.sendMessage(conversationId, text).enqueue(new Callback<Message>() {
            @Override
            public void onResponse(Call<Message> call, Response<Message> response) {
                Message sent = response.body();
                if (response.isSuccessful() && sent != null) {
                    sent.setLocalId(sent.getRealId() != null ? sent.getRealId() : local.getLocalId());
                    executor.execute(() -> database.runInTransaction(() -> {
                        deleteMessage(local.getLocalId());
                        dao().insertMessage(sent);
                        Conversation conversation = dao().getConversation(conversationId);
                        if (conversation != null) {
                            conversation.setLastMessage(sent);
                            conversation.updateLastSeenMessageId(getCurrentUserId(), sent.getRealId());
                            dao().updateConversation(conversation);
                        }
                    }));
                } else {
                    markUnsent(local);
                }
            }

            @Override
            public void onFailure(Call<Message> call, Throwable t) {
                markUnsent(local);
            }
        });
    }

    private void markUnsent(Message local) {
        local.setStatus(1);
        executor.execute(() -> dao().insertMessage(local));
    }

    /**
     * A reply written on a message notification. Sending it also means the conversation was read.
     */
    public void sendReply(String text, String conversationId) {
        sendMessage(text, conversationId);
        heldNotifications.remove(conversationId);
    }

    /**
     * Sends into the conversation that is open.
     */
    public void sendTextMessage(String text) {
        if (activeConversationId != null) {
            sendMessage(text, activeConversationId);
        }
    }

    /**
     * Sent messages cannot change on the service, so an edited message goes out again with the new
     * text in place of the old copy.
     */
    public void updateMessage(String text, Message message) {
        removeMessage(message.getLocalId());
        sendMessage(text, message.getConversationId());
    }

    /**
     * Removes a message from the device only, such as an unsent copy.
     */
    public void removeMessage(String localId) {
        executor.execute(() -> database.runInTransaction(() -> deleteMessage(localId)));
    }

    /**
     * Must run inside a Room transaction, so observers of the Message table are told when it ends.
     */
    private void deleteMessage(String localId) {
        database.getOpenHelper().getWritableDatabase()
                .execSQL("DELETE FROM Message WHERE localId = ?", new Object[]{localId});
    }

    /**
     * Tells the service the user has read the conversation up to its last message, and records it
     * on the stored conversation.
     */
    private void markSeen(Conversation conversation) {
        Message last = conversation.getLastMessage();
        if (last == null || last.getId() == null || !conversation.isUnread(getCurrentUserId())) {
            return;
        }
        enqueue(api.seen(conversation.getId(), last.getId()), new RepositoryCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                executor.execute(() -> {
                    Conversation stored = dao().getConversation(conversation.getId());
                    if (stored != null) {
                        stored.updateLastSeenMessageId(getCurrentUserId(), last.getId());
                        dao().updateConversation(stored);
                    }
                });
                notifications.refreshUnseenCount();
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /* notifications */

    /**
     * Takes the pushes of the messenger. A new message is fetched with its conversation and
     * announced, and the push is consumed. An invitation updates the stored conversation and is left
     * to the general notification path. Any other push is not the messenger's.
     */
    public boolean handlePushMessage(Map<String, String> data) {
        String action = data.get("action");
        String conversationId = data.get("actionId");
        if (conversationId == null || !userManager.isLoggedIn()) {
            return false;
        }
        if ("invite participant".equals(action)) {
            syncConversation(conversationId);
            return false;
        }
        if (!"send message".equals(action)) {
            return false;
        }
        if (!isEnabled()) {
            return true;
        }
        api.getConversation(conversationId).enqueue(new Callback<Conversation>() {
            @Override
            public void onResponse(Call<Conversation> call, Response<Conversation> response) {
                Conversation conversation = response.body();
                if (!response.isSuccessful() || conversation == null) {
                    return;
                }
                executor.execute(() -> {
                    dao().updateConversation(conversation);
                    Message last = conversation.getLastMessage();
                    if (last != null && last.getRealId() != null) {
                        last.setLocalId(last.getRealId());
                        dao().insertMessage(last);
                    }
                    mainHandler.post(() -> {
                        if (conversation.getLastMessage() != null) {
                            announce(conversation, Collections.singletonList(conversation.getLastMessage()));
                        }
                    });
                });
            }

            @Override
            public void onFailure(Call<Conversation> call, Throwable t) {
            }
        });
        return true;
    }

    /**
     * Shows the messages as a notification, unless the conversation is open or muted. While a
     * screen blocks popups they are held until resumeNotifications.
     */
    private void announce(Conversation conversation, List<Message> messages) {
        if (messages.isEmpty() || conversation.getId().equals(activeConversationId) || isMuted(conversation.getId())) {
            return;
        }
        if (notifications.isPopupBlocked()) {
            List<Message> held = heldNotifications.get(conversation.getId());
            if (held == null) {
                held = new ArrayList<>();
                heldNotifications.put(conversation.getId(), held);
            }
            held.addAll(messages);
            return;
        }
        Message last = messages.get(messages.size() - 1);
        Participant sender = conversation.getParticipant(last.getUserId());
        Profile user = sender != null ? sender.toProfile() : new Profile();
        notifications.showMessageNotification(messages, user, conversation);
    }

    /**
     * Shows what was held while popups were blocked, one notification per conversation.
     */
    public void resumeNotifications() {
        if (heldNotifications.isEmpty()) {
            return;
        }
        Map<String, List<Message>> held = new LinkedHashMap<>(heldNotifications);
        heldNotifications.clear();
        executor.execute(() -> {
            for (Map.Entry<String, List<Message>> entry : held.entrySet()) {
                Conversation conversation = dao().getConversation(entry.getKey());
                if (conversation != null) {
                    mainHandler.post(() -> announce(conversation, entry.getValue()));
                }
            }
        });
    }

    /**
     * Marks the stored one-to-one conversations with the given user as blocked or unblocked, so
     * the conversation list follows a block made elsewhere in the app.
     */
    public void setUserBlocked(boolean blocked, int userId) {
        executor.execute(() -> {
            for (Conversation conversation : dao().getAllConversations()) {
                if (!conversation.isGroup() && conversation.getParticipant(userId) != null) {
                    conversation.setBlocked(blocked);
                    dao().updateConversation(conversation);
                }
            }
        });
    }

    /**
     * Forgets everything of the signed-out user.
     */
    public void clearLocalData() {
        synced = false;
        activeConversationId = null;
        heldNotifications.clear();
        executor.execute(() -> {
            dao().deleteAllConversations();
            dao().deleteAllMessages();
        });
    }

    /* calls */

    private <T> void enqueue(Call<T> call, RepositoryCallback<T> callback) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (callback == null) {
                    return;
                }
                if (response.isSuccessful()) {
                    callback.onSuccess(response.body());
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }
}
