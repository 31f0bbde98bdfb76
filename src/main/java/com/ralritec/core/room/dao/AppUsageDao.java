/*
 * Declares storage operations for AppUsageAction records: inserting, looking one up by action and
 * identifier, ranking by score, averaging timing, and pruning below a threshold.
 */
package com.ralritec.core.room.dao;

import com.ralritec.core.models.AppUsageAction;

import java.util.List;

public interface AppUsageDao {
    void deleteOlderThan(long avgActionMillis);

    long getAverageMillisForActions(int limit, String ...actions);

    void insert(AppUsageAction appUsageAction);

    List<AppUsageAction> getTopActions(int limit, int limitPerAction);

    AppUsageAction findByActionAndIdentifier(String action, String identifier);
}
