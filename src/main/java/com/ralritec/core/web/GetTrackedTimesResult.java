package com.ralritec.core.web;

import com.ralritec.core.models.TrackedServerTime;

import java.util.List;

/**
 * Learning time per day as stored on the server.
 */
public class GetTrackedTimesResult extends ServiceResult {
    private List<TrackedServerTime> timeStats;

    public List<TrackedServerTime> getTimeStats() {
        return timeStats;
    }
}
