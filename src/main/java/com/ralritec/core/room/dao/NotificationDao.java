/*
 * Declares a bulk insert, a full read, a count, clearing, and marking one NotificationItem by int
 * id, or all of them, as read.
 */
package com.ralritec.core.room.dao;

import com.ralritec.core.models.NotificationItem;

import java.util.List;

public interface NotificationDao {
    void insertAll(List<NotificationItem> items);

    List<NotificationItem> getAll();

    void markRead(int id);

    void markAllRead();

    int getCount();

    void clearAll();
}
