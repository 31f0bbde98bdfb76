/*
 * Declares reads of Collection.Item records as plain lists or as LiveData, lookups by an int array
 * of ids or by a query string, a UserLesson lookup by lesson and user id, a progress update by
 * lesson id, and inserting and clearing UserLesson records.
 */
package com.ralritec.core.room.dao;

import androidx.lifecycle.LiveData;

import com.ralritec.core.models.Collection;
import com.ralritec.core.models.UserLesson;

import java.util.List;

public interface CollectionDao {
    List<com.ralritec.core.models.Collection.Item> getAllItems();

    LiveData<List<com.ralritec.core.models.Collection.Item>> getAllItemsLiveData();

    List<com.ralritec.core.models.Collection.Item> getItemsByIds(int[] ids);

    LiveData<List<com.ralritec.core.models.Collection.Item>> getItemsByQuery(String query);

    UserLesson getUserLesson(int lessonId, int userId);

    void updateProgress(int lessonId, int progress);

    void insertUserLesson(UserLesson userLesson);

    void clearUserLessons();
}
