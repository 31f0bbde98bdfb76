/*
 * Gives messenger view models shared access to the app's messenger manager and database.
 * runAfterSync makes sure the user is authenticated and a sync has been requested before running a
 * callback, and the insert and delete helpers hand their database work to the provider's disk
 * executor.
 */
package com.ralritec.app.ui.messenger;

import android.util.Log;

import androidx.lifecycle.ViewModel;

import com.ralritec.app.App;
import com.ralritec.app.callbacks.MessengerManager;
import com.ralritec.core.models.messenger.Conversation;
import com.ralritec.core.room.AppDatabase;

public class MessengerBaseViewModel extends ViewModel {
    protected MessengerManager repository;
    protected AppDatabase database;
    protected App app;

    public interface SyncListener {
        void onProgress(int progress);

        void onFailure();
    }

    /**
     * Sync progress and failure receiver, set through setListener; nothing in this class calls it.
     */
    protected SyncListener listener;

    public MessengerBaseViewModel() {
        app = App.getInstance();
        repository = app.getMessengerManager();
        database = AppDatabase.getInstance(App.getInstance(), App.getInstance().getDbProvider());
    }

    /**
     * With a token, sync is requested only if not yet synced and onComplete runs right away,
     * without waiting for a sync result; without one, authentication comes first, and on failure
     * onComplete never runs.
     */
    public void runAfterSync(Runnable onComplete) {
        if (app.getUserManager().hasAuthToken()) {
            if (!repository.isSynced()) {
                repository.sync(null);
            }
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }
        repository.authenticate(new MessengerManager.RepositoryCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                repository.sync(null);
                if (onComplete != null) {
                    onComplete.run();
                }
            }

            @Override
            public void onFailure() {
            }
        });
    }

    public void insertConversation(Conversation conversation) {
        App.getInstance().getDbProvider().getDiskExecutor().execute(() -> {
            database.getConversationDao().updateConversation(conversation);
            Log.d("insertConversation", "conversation inserted");
        });
    }

    /**
     * Deletes the conversation row and then its messages within one executor task.
     */
    public void deleteLocalConversation(String conversationId) {
        App.getInstance().getDbProvider().getDiskExecutor().execute(() -> {
            database.getConversationDao().deleteConversation(conversationId);
            database.getConversationDao().deleteMessagesByConversation(conversationId);
        });
    }

    public void setListener(SyncListener listener) {
        this.listener = listener;
    }
}
