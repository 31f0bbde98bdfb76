/*
 * Loads conversations page by page from the repository into the local database, and the UI
 * observes them through LiveData queries. loadPage sends the request; on success it writes the
 * page on the disk executor inside a transaction and advances the inherited count. It then goes
 * back to the main thread to report progress, reset loadState and, if a load was asked for in the
 * meantime, start the next page. While includeArchived is false, added conversations are held in
 * pendingConversations and are synced only once setIncludeArchived(true) is called.
 */
package com.ralritec.app.ui.messenger;

import androidx.lifecycle.LiveData;

import com.ralritec.app.App;
import com.ralritec.app.callbacks.MessengerManager;
import com.ralritec.core.models.messenger.Conversation;

import java.util.ArrayList;
import java.util.List;

public class ConversationListViewModel extends MessengerStateViewModel {
    private List<Conversation> pendingConversations = new ArrayList<>();
    /**
     * 889 is the initial filter; loads include archived rows, and the filtered query uses type 1,
     * only when filterType equals it.
     */
    private int filterType = 889;
    private boolean includeArchived;
    private boolean pendingRefresh;

    /**
     * Values used here: 0 idle, 2 page in flight, 4 last page failed.
     */
    private int loadState = 0;

    private void loadPage(boolean includeArchived, boolean notCacheResult) {
        // Set before the request so that loadMoreIfNeeded does not start a second page meanwhile.
        loadState = 2;
        this.repository.loadConversations(count, 20, includeArchived, new MessengerManager.RepositoryCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> data) {

                App.getInstance().getDbProvider().getDiskExecutor().execute(
                        () -> ConversationListViewModel.this.database.runInTransaction(() -> {
                            // Only the first page of a load with notCacheResult set clears the
                            // stored rows, passing 1 or 0 according to includeArchived, so the
                            // fresh page replaces them instead of merging.
                            if (notCacheResult && count == 0)
                                ConversationListViewModel.this.database.getConversationDao().deleteByUserId(includeArchived ? 1 : 0);

                            ConversationListViewModel.this.database.getConversationDao().insertConversations(data);
                            // count is the offset for the next page; for example, after two pages
                            // of 20 it is 40, and the third request starts at 40.
                            count += data.size();
                            // Progress and state updates are posted back to the main thread once
                            // the rows are inserted.
                            App.getInstance().getDbProvider().getMainThreadExecutor().execute(() -> {
                                if (listener != null) listener.onProgress(data.size());
                                loadState = 0;
                                // A request that arrived during this load is replayed now with the
                                // updated count.
                                if (pendingRefresh) {
                                    pendingRefresh = false;
                                    ConversationListViewModel.this.loadMoreIfNeeded(count);
                                }
                            });
                        }));
            }

            @Override
            public void onFailure() {
                // On failure loadState becomes 4, which loadMoreIfNeeded does not treat as busy.
                loadState = 4;
                if (listener != null) listener.onFailure();
            }
        });
    }

    private LiveData<List<Conversation>> getConversationsLiveData(int type) {
        return database.getConversationDao().getConversationsLiveData(type);
    }

    public void setIncludeArchived(boolean includeArchived) {
        this.includeArchived = includeArchived;
        // Turning it on replays the held conversations through addConversations, which now syncs
        // each one by id.
        if (includeArchived && pendingConversations.size() > 0) {
            addConversations(pendingConversations);
            pendingConversations.clear();
        }
    }

    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }

    public void addConversation(Conversation conversation) {
        if (!includeArchived) {
            pendingConversations.add(conversation);
        } else {
            this.repository.syncConversation(conversation.getId());
        }
    }

    public void addConversations(List<Conversation> conversations) {
        if (conversations == null) return;

        if (!includeArchived) {
            pendingConversations.addAll(conversations);
        } else {
            for (Conversation conversation : conversations) {
                this.repository.syncConversation(conversation.getId());
            }
        }
    }

    public LiveData<List<Conversation>> refreshAndGetConversations() {
        repository.loadConversations(0, 20, false, new MessengerManager.RepositoryCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> data) {
                App.getInstance().getDbProvider().getDiskExecutor().execute(() -> ConversationListViewModel.this.database.getConversationDao().insertConversations(data));
            }

            @Override
            public void onFailure() {

            }
        });
        // Always fetches the first page without archived rows and returns the type 0 LiveData at
        // once; the data shows up through that LiveData after the insert, and a failure is
        // ignored.
        return getConversationsLiveData(0);
    }

    public LiveData<List<Conversation>> getFilteredConversations() {
        // 889 maps to query type 1; every other value maps to 0.
        return getConversationsLiveData(filterType == 889 ? 1 : 0);
    }

    public int getFilterType() {
        return this.filterType;
    }

    public int getLoadState() {
        return loadState;
    }

    public void loadInitial() {
        // The load waits for runAfterSync; with filter 889 the first page includes archived rows
        // and clears the stored rows before inserting.
        runAfterSync(() -> {
            boolean includeArchived = filterType == 889;
            loadPage(includeArchived, includeArchived);
        });
    }

    public void loadMoreIfNeeded(int superCount) {
        // Starts the next page only when no page is in flight and at least one page has loaded;
        // otherwise, a caller count above the loaded count records a refresh that the next
        // successful page replays.
        if (loadState != 2 && count > 0) {
            loadPage(filterType == 889, false);
        } else if (superCount > count) {
            pendingRefresh = true;
        }
    }

    public void reload() {
        // Resetting the offset makes the reload start at the first page; notCacheResult is false,
        // so stored rows are not deleted first.
        resetCount();
        loadPage(filterType == 889, false);
    }
}
