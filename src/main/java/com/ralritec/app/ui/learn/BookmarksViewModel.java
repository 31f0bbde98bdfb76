/*
 * Holds the bookmarked-items list and a numeric load state for observers. The list is filled from
 * the web service in pages of 20 or, when offline, from a LiveData query on the local database.
 * loadPage fetches a page, detaches any cache source, then sets, appends or falls back to the
 * cache. markDownloadedStatus then writes each item's local-storage status into its progress.
 * loading, endReached and fromCache gate loadMore, and loadedCount is the offset for the next
 * page, kept in step by setSource, loadPage and removeBookmark.
 */
package com.ralritec.app.ui.learn;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.ralritec.app.App;
import com.ralritec.core.models.Collection;
import com.ralritec.core.room.AppDatabase;
import com.ralritec.core.web.GetCollectionsResult;
import com.ralritec.core.web.GetUserLessonResult;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceError;
import com.ralritec.core.web.ServiceResult;
import com.ralritec.core.web.WebService;

import app.bundle.StringUtils;

import java.util.List;

public class BookmarksViewModel extends ViewModel {

    private MediatorLiveData<List<Collection.Item>> items = new MediatorLiveData<>();
    private MediatorLiveData<Integer> state = new MediatorLiveData<>();
    private String query;

    private WebService webService;
    private AppDatabase database;
    private boolean loading;
    private boolean endReached;
    private boolean fromCache;
    private int loadedCount;

    private LiveData<List<Collection.Item>> currentSource;

    public BookmarksViewModel() {
        webService = App.getInstance().getWebService();
        database = AppDatabase.getInstance(App.getInstance(), App.getInstance().getDbProvider());
    }

    /**
     * Detaches the old source from both items and state, because loadFromCache also hooks it into
     * state. loadedCount restarts at 0 and then follows the size of each list the new source
     * emits; passing null only detaches.
     */
    public void setSource(LiveData<List<Collection.Item>> source) {
        loadedCount = 0;

        if(currentSource != null) {
            items.removeSource(currentSource);
            state.removeSource(currentSource);
        }

        if(source != null) {
            items.addSource(source, newItems -> {
                loadedCount = newItems.size();
                items.setValue(newItems);
            });
        }
        currentSource = source;
    }

    public MutableLiveData<List<Collection.Item>> getItems() {
        return items;
    }

    public LiveData<Integer> getState() {
        return state;
    }

    public boolean hasLoadedItems() {
        return loadedCount > 0;
    }

    public void loadMore() {
        // Cache results are not paged, so fromCache blocks further loads just as endReached and an
        // in-flight request do.
        if(!loading && !endReached && !fromCache) {
            setLoadState(1);
            loadPage(false);
        }
    }

    /**
     * Unlike loadMore, this ignores endReached and fromCache and always asks for index 0; it
     * returns false only while a request is running.
     */
    public boolean tryRefresh() {
        if(loading) {
            return false;
        }

        setLoadState(2);
        loadPage(true);
        return true;
    }

    public void refreshDownloadStatus() {
        List<Collection.Item> list = getItems().getValue();
        if(list != null) {
            markDownloadedStatus(list);
        }
    }

    /**
     * Clears the paging flags first, so after reaching the end or reading the cache the list can
     * page again.
     */
    public void reload() {
        loadedCount = 0;
        endReached = false;
        fromCache = false;

        if (webService.isNetworkAvailable()) {
            setLoadState(1);
            loadPage(false);
        } else {
            loadFromCache();
        }
    }

    public void setQuery(String query) {
        this.query = query;
        reload();
    }

    public void removeBookmark(Collection.Item item) {

        // The item leaves the list before the unbookmark request is sent. Decrementing loadedCount
        // keeps the next page offset in line with the server list, which no longer holds the item.
        List<Collection.Item> existingList = items.getValue();

        if(existingList != null) {
            int removedIndex = existingList.indexOf(item);
            if(removedIndex != -1) {
                existingList.remove(removedIndex);
                items.setValue(existingList);
                loadedCount--;
                if(existingList.isEmpty()) {
                    setLoadState(0);
                }
            }

            webService.request(ServiceResult.class, "BookmarkLesson",
                    ParamMap.create()
                            .add("id", item.getId())
                            .add("type", item.getItemType())
                            .add("bookmark", false), result -> {
                if(result.isSuccessful()) {
                    database.updateUserLessonProgress(item.getId(), item.getItemType());
                } else {
                    // Reinsertion happens only if the old index still fits the current list. For
                    // example, if the item was removed from index 5 and the list now has 3
                    // entries, it is not put back.
                    List<Collection.Item> newList = items.getValue();
                    if (newList != null) {
                        if (removedIndex != -1 && removedIndex < newList.size()) {
                            newList.add(removedIndex, item);
                            items.setValue(newList);
                            loadedCount++;
                            if (existingList.size() == 1) {
                                setLoadState(0);
                            }
                        }
                    }
                }
            });
        }
    }

    private ParamMap buildParams(int index) {
        return ParamMap.create()
                .add("query", query)
                .add("fromId", null)
                .add("index", index)
                .add("count", 20);
    }

    private void loadPage(boolean refresh) {
        // Example: with 40 items loaded, loadMore asks for index 40 and count 20. A reply of 15
        // sets endReached, makes loadedCount 55 and posts 11.
        int index = refresh ? 0 : loadedCount;
        loading = true;

        webService.request(GetCollectionsResult.class, "GetBookmarkedItems", buildParams(index), (result) -> {
            // setSource(null) below resets loadedCount to 0 and stops later database emissions
            // from replacing network results, so the count is saved here and restored on failure.
            int previousCount = loadedCount;
            setSource(null);
            if(result.isSuccessful()) {
                fromCache = false;
                if(index == 0) {
                    items.setValue(result.getLessons());
                } else {
                    List<Collection.Item> existingList = items.getValue();
                    existingList.addAll(result.getLessons());
                    items.setValue(existingList);
                }

                markDownloadedStatus(result.getLessons());

                endReached = result.getLessons().size() < 20;
                loadedCount = index + result.getLessons().size();

                if(endReached) {
                    setLoadState(11);
                } else {
                    setLoadState(0);
                }
            } else if(result.getError() == ServiceError.NO_CONNECTION && index == 0) {
                // Only a first page without connection falls back to the cache; any other failure
                // keeps the current list and posts 3.
                loadFromCache();
            } else {
                loadedCount = previousCount;
                setLoadState(3);
            }
            // Cleared on every path, so loadMore and tryRefresh accept requests again.
            loading = false;
        });
    }

    // Sets each item's progress to -42.1 when it is cached locally, otherwise -42.0
    private void markDownloadedStatus(List<Collection.Item> list) {
        int[] ids = new int[list.size()];
        for(int i = 0; i < list.size(); i++) {
            Collection.Item item = list.get(i);
            // cache key combines id and item type
            ids[i] = item.getId() * 10 + item.getItemType();
        }
        // The lookup runs on the disk executor and the marking on the main-thread executor. The
        // marked objects are the ones held in items, so re-setting items with its own list
        // notifies observers.
        App.getInstance().getDbProvider().getDiskExecutor().execute(() -> {
            //doInBackground
            List<Collection.Item> downloadedItems = database.getUserLessonDao().getItemsByIds(ids);
            App.getInstance().getDbProvider().getMainThreadExecutor().execute(() -> {
                for(Collection.Item item : list) {
                    for(Collection.Item dbItem : downloadedItems) {
                        if(item.getItemType() == dbItem.getItemType() && item.getId() == dbItem.getId()) {
                            item.setProgress(-42.1F);
                            break;
                        }
                    }
                    // Items left at 0 become -42.0; any other value already set, such as -42.05
                    // during a download, is kept.
                    if(item.getProgress() == 0.0F) {
                        item.setProgress(-42.0F);
                    }
                }
                items.setValue(items.getValue());
            });
        });
    }

    private void loadFromCache() {
        fromCache = true;
        endReached = true;
        LiveData<List<Collection.Item>> source = StringUtils.isBlank(query) ? database.getUserLessonDao().getAllItemsLiveData()
                : database.getUserLessonDao().getItemsByQuery(query);
        setSource(source);
        setLoadState(0);

        // Each emission of the cache source, the first included, sets 14 directly; setSource
        // removes this hook when the source is replaced.
        state.addSource(source, checkList -> {
            state.setValue(14);
        });
    }

    /**
     * postValue delivers on the main thread, so this works from any thread, but observers get the
     * value later, and several posts before delivery leave only the last.
     */
    private void setLoadState(int loadState) {
        state.postValue(loadState);
    }

    /**
     * Only item types 2 and 3 have an endpoint; other types are ignored. The -42.05 marker is
     * written before the request, but observers are only notified in the callback, along with
     * -42.1 on success or -42.0 on failure.
     */
    public void downloadItem(Collection.Item item) {
        String endpoint = null;
        if(item.getItemType() == 2) {
            endpoint = "GetLesson";
        } else if(item.getItemType() == 3) {
            endpoint = "GetCourseLesson";
        }
        if(endpoint != null) {
            item.setProgress(-42.05F);
            webService.request(GetUserLessonResult.class, endpoint,
                    ParamMap.create().add("id", item.getId()), result -> {
                if(result.isSuccessful()) {
                    App.getInstance().getExperimentHelper().cacheUserLesson(result.getLesson());
                    database.saveUserLesson(result.getLesson());
                    item.setProgress(-42.1F);
                } else {
                    item.setProgress(-42.0F);
                }
                items.setValue(items.getValue());
            });
        }
    }
}
