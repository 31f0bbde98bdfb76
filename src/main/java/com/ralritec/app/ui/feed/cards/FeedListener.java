package com.ralritec.app.ui.feed.cards;

/**
 * Callbacks for clicks on the dashboard: profile visits, nearby learners, goal and rank.
 */
public interface FeedListener {
    void onVisitorsClick();
    void onRankClick();
    void onGoalClick();

    void onNearbyClick();
}
