/*
 * Holds leaderboard rows as LeaderboardItem objects; getLeaderboard hands back the stored list
 * itself, or null when it was never filled.
 */
package com.ralritec.core.web;

import com.ralritec.core.models.LeaderboardItem;

import java.util.List;

/**
 * Leaderboard rows.
 */
public class GetLeaderboardResult extends ServiceResult {
    private List<LeaderboardItem> leaderboard;

    public List<LeaderboardItem> getLeaderboard() {
        return leaderboard;
    }
}
