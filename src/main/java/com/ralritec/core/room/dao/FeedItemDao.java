/*
 * Declares a bulk insert, a full delete, and a list read and a count of FeedItem records, both
 * filtered by a boolean status.
 */
package com.ralritec.core.room.dao;

import com.ralritec.core.models.FeedItem;

import java.util.List;

public interface FeedItemDao {
    void insertAll(List<FeedItem> items);

    List<FeedItem> getCurrentUser(boolean status);

    void deleteAll();

    int countCurrentUser(boolean status);
}
