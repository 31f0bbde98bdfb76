/*
 * Keeps the notifications list for the screen by combining the local database with paged network
 * loads of 20. It publishes through a SingleLiveEvent that always carries the same
 * ItemListLiveData, whose setItemsFrom and setItemsState calls describe what changed. reload shows
 * the cached rows and their count from the database while it fetches the newest items, and
 * loadPage writes each fetched page back to the database. The inherited currentPage carries the
 * loading state, and the loading flag stops refresh and loadMore from overlapping. loadedCount
 * counts the rows held so far, and reachedEnd stops paging after a short page.
 */
package com.ralritec.app.ui.notifications;

import androidx.lifecycle.LiveData;

import com.ralritec.app.App;
import app.courses.ItemListLiveData;
import app.courses.SingleLiveEvent;
import com.ralritec.app.ui.base.BaseViewModel;
import com.ralritec.core.models.Item;
import com.ralritec.core.models.NotificationItem;
import com.ralritec.core.room.AppDatabase;
import com.ralritec.core.room.DatabaseCallback;
import com.ralritec.core.web.WebService;

import java.util.List;

public class NotificationsViewModel extends BaseViewModel {
    /**
     * The same object is set on feedLiveData each time; its item list is also changed in place
     * when a page is appended.
     */
    private final ItemListLiveData feed = new ItemListLiveData();
    private final SingleLiveEvent<ItemListLiveData> feedLiveData = new SingleLiveEvent<>();
    private final AppDatabase database;
    private final App app;
    private final WebService webService;
    private boolean loading;
    private boolean started;
    private boolean reachedEnd;
    private int loadedCount;

    public NotificationsViewModel() {
        super();
        app = App.getInstance();
        webService = app.getWebService();
        database = app.getDatabase();
    }

    private void loadLatestNotifications() {
        loading = true;
        // On success the full visible list from the notifications manager is republished and
        // marked seen up to its first id; an empty list publishes nothing.
        app.getNotifications().fetchLatestNotifications(true, (items, count) -> {
            if (items != null) {
                List<NotificationItem> oldItems = app.getNotifications().getVisibleItems();
                if (oldItems.size() > 0) {
                    app.getNotifications().markSeenUpTo(oldItems.get(0).getId());
                    feed.setItemsFrom(oldItems, 0, 0);
                    feedLiveData.setValue(feed);
                }
            }
            loading = false;
        });
    }


    private void loadPage(boolean clearCache) {
        // A cleared cache restarts at offset 0; otherwise the offset is the number of rows already
        // loaded.
        final int offset = clearCache ? 0 : loadedCount;
        loading = true;
        app.getNotifications().loadNotifications(20, (items, count) -> {
            if (items != null) {
                if (offset == 0) {
                    // The first page replaces the cached rows in the database; later pages are
                    // added to them.
                    database.clearNotifications();
                }
                database.saveNotifications(items);
                // hasItems reads loadedCount before it is updated below, so a page loaded while
                // nothing was counted yet marks nothing seen.
                if (hasItems() && items.size() > 0) {
                    app.getNotifications().markSeenUpTo(items.get(0).getId());
                }
                if (offset == 0) {
                    feed.setItemsFrom(items, offset, 0);
                    feedLiveData.setValue(feed);
                } else {
                    // New items are appended to the published list in place. Example: 20 old and
                    // 20 new rows give setItemsState a range from 20 to 40.
                    List<Item> oldItems = feedLiveData.getValue().getItems();
                    feed.setItemsState(oldItems, oldItems.size(), oldItems.size() + items.size(), 0);
                    oldItems.addAll(items);
                    feedLiveData.setValue(feed);
                }

                loadedCount = offset + items.size();
                // A page with fewer than 20 items ends paging, and currentPage becomes 11; a full
                // page sets 0, and a failed load sets 3.
                reachedEnd = count < 20;
                if (reachedEnd) {
                    currentPage.setValue(11);
                } else {
                    currentPage.setValue(0);
                }
            } else {
                currentPage.setValue(3);
            }
            loading = false;

            // loading was cleared just above, so this loadMore passes its guard; loading continues
            // while fewer than 15 rows are shown and more exist.
            if (items != null && !reachedEnd && feed.getItems().size() < 15) {
                loadMore();
            }
        });
    }

    public LiveData<ItemListLiveData> getNotifications() {
        return feedLiveData;
    }

    public boolean hasItems() {
        return loadedCount > 0;
    }

    /**
     * Runs reload only once per view model. Later calls publish the whole list again, for the
     * new view of a fragment recreated while this view model was kept.
     */
    public void init() {
        if (started) {
            feed.setItemsFrom(feed.getItems(), 0, 0);
            feedLiveData.setValue(feed);
            return;
        }
        reload();
        // started is set only after reload has begun, so init's first call always triggers a load.
        started = true;
    }

    public boolean isLoading() {
        return loading;
    }

    public void loadMore() {
        // Offline, only state 3 is set, and neither loading nor reachedEnd changes.
        if (!loading && !reachedEnd) {
            if (webService.isNetworkAvailable()) {
                currentPage.setValue(1);
                loadPage(false);
            } else {
                currentPage.setValue(3);
            }
        }
    }

    public void markAllRead() {
        // The database is reset, then every row in memory is flagged clicked and the whole list is
        // republished.
        database.resetNotifications();
        if (feedLiveData.getValue() != null) {
            List<Item> items = feedLiveData.getValue().getItems();
            for (int idx = 0; idx < items.size(); ++idx) {
                ((NotificationItem)items.get(idx)).setClicked();
            }
            feed.setItemsFrom(items, 0, 0);
            feedLiveData.setValue(feed);
        }
    }

    public void markRead(NotificationItem item) {
        database.deleteNotification(item);
    }

    /**
     * Returns false without doing anything while loading or offline; otherwise it clears the
     * manager's cache and loads from offset 0.
     */
    public boolean refresh(int nextPage) {
        if (loading) {
            return false;
        }
        if (webService.isNetworkAvailable()) {
            currentPage.setValue(nextPage);
            app.getNotifications().clearCache();
            loadPage(true);
            return true;
        }
        return false;
    }

    public void reload() {
        loading = true;
        loadedCount = 0;
        reachedEnd = false;
        // Counters are reset before the asynchronous database reads, so hasItems is false until
        // the count arrives.
        currentPage.setValue(1);

        database.countNotifications(new DatabaseCallback() {
            // The database answers on its disk thread; live data is set on the main thread.
            @Override
            public void onError() {
                app.getDbProvider().getMainThreadExecutor().execute(() -> {
                    // loading is cleared before refresh, because refresh returns early while
                    // loading is set.
                    loading = false;
                    if (webService.isNetworkAvailable()) {
                        refresh(1);
                    } else {
                        currentPage.setValue(3);
                    }
                });
            }

            @Override
            public void onSuccess(Object data) {
                final int count = (Integer) data;
                database.loadNotifications(new DatabaseCallback() {
                    @Override
                    public void onError() {
                        app.getDbProvider().getMainThreadExecutor().execute(() -> {
                            loading = false;
                            refresh(1);
                        });
                    }

                    @Override
                    public void onSuccess(Object data) {
                        app.getDbProvider().getMainThreadExecutor().execute(() -> {
                            List items = (List) data;
                            if (!items.isEmpty()) {
                                // The id of the last item in the loaded list becomes the last
                                // fetched id.
                                NotificationItem first = (NotificationItem) items.get(items.size() - 1);
                                app.getNotifications().setLastFetchedId(first.getId());
                            }
                            feed.setItemsFrom(items, 0, 0);
                            feedLiveData.setValue(feed);

                            loading = false;
                            // loadedCount becomes the database row count, not the size of the
                            // loaded list.
                            loadedCount = count;
                            currentPage.setValue(0);
                        });
                    }
                });
            }
        });

        // The latest-items fetch starts at once, running alongside the database reads; both paths
        // write loading.
        loadLatestNotifications();
    }

    /**
     * The database is cleared only when the network is available.
     */
    public void clearCacheIfOnline() {
        if (webService.isNetworkAvailable()) {
            database.clearNotifications();
        }
    }
}
