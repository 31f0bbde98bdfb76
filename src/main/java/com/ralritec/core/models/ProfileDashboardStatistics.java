/*
 * Service response carrying dashboard figures, visit and nearby-learner counts plus a streak, on
 * top of whatever ServiceResult holds. Each accessor reads or writes one field.
 */
package com.ralritec.core.models;

import com.ralritec.core.web.ServiceResult;

public class ProfileDashboardStatistics extends ServiceResult {
    private int visits;
    private int nearbyLearners;
    private Streak streak;

    public int getNearbyLearners() {
        return nearbyLearners;
    }

    public Streak getStreak() {
        return streak;
    }

    public int getVisits() {
        return visits;
    }

    public void setNearbyLearners(int nearbyLearners) {
        this.nearbyLearners = nearbyLearners;
    }

    public void setStreak(Streak streak) {
        this.streak = streak;
    }

    public void setVisits(int visits) {
        this.visits = visits;
    }
}
