/*
 * Holds either a notification page or a count; callers read whichever field their request fills.
 */
package com.ralritec.core.web;

import com.ralritec.core.models.NotificationItem;

import java.util.List;

/**
 * A page of notifications, or an unseen count.
 */
public class GetNotificationsResult extends ServiceResult {
    private List<NotificationItem> notifications;
    /**
     * Being a primitive, this reads 0 when not filled, so a zero count and a missing one look the
     * same.
     */
    private int count;

    public List<NotificationItem> getNotifications() {
        return notifications;
    }

    public int getCount() {
        return count;
    }
}
