/*
 * Wraps one ContestStats object; getStats returns null unless the field was filled.
 */
package com.ralritec.core.web;

import com.ralritec.core.models.challenge.ContestStats;

/**
 * A user's challenge statistics.
 */
public class GetContestStatsResult extends ServiceResult {
    private ContestStats stats;

    public ContestStats getStats() {
        return stats;
    }
}
