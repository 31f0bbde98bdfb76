package com.ralritec.core.web;

import com.ralritec.core.models.StreakStatus;

/**
 * The user's streak, null when there is nothing to show.
 */
public class GetStreakStatusResult extends ServiceResult {
    private StreakStatus streakStatus;

    public StreakStatus getStreakStatus() {
        return streakStatus;
    }
}
