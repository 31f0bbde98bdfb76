/*
 * Holds a list of Item objects together with paging counters: a start index, a total count and a
 * loaded count, which the setters replace all at once or in part.
 */
package app.courses;

import androidx.lifecycle.LiveData;

import com.ralritec.core.models.Item;

import java.util.ArrayList;
import java.util.List;

public class ItemListLiveData extends LiveData {
    private int startIndex = 0;
    private int totalCount = 0;
    private int loadedCount = 0;
    private List<Item> items = new ArrayList<>();

    public void setRange(int start, int count) {
        this.startIndex = start;
        this.loadedCount = count;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public List<Item> getItems() {
        return items;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getLoadedCount() {
        return loadedCount;
    }

    public void setItems(List items) {
        setItemsFrom(items, 0, 0);
    }


    /**
     * Passes startIndex as the total count as well, so setItemsFrom(list, 20, 10) leaves start 20,
     * total 20 and loaded 10; setItems does the same with both numbers 0.
     */
    public void setItemsFrom(List items, int startIndex, int count) {
        setItemsState(items, startIndex, startIndex, count);
    }


    public void setItemsState(List items, int startIndex, int totalCount, int loadedCount) {
        this.items = items;
        this.startIndex = startIndex;
        this.totalCount = totalCount;
        this.loadedCount = loadedCount;
    }

}
