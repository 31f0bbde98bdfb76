/*
 * Builds the shared dashboard card in the feed, showing daily-goal progress, leaderboard rank and
 * visit and nearby counts. The constructor looks up every view once and routes taps to the
 * FeedListener. onBind casts the item to DashboardData, and bindData then fills goal, rank and
 * statistics in that order. Subclasses extend bindData or showStatistics to fill their own extra
 * views. The nested DashboardData is a plain holder for the models the card reads.
 */
package com.ralritec.app.ui.feed.dashboard;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralritec.R;
import com.ralritec.app.theme.CountryFlags;
import com.ralritec.app.ui.common.widgets.BadgeUtils;
import com.ralritec.app.ui.feed.cards.AbstractFeedHolder;
import com.ralritec.app.ui.feed.cards.FeedListener;
import com.ralritec.core.models.Item;
import com.ralritec.core.models.Profile;
import com.ralritec.core.models.ProfileDashboardStatistics;
import com.ralritec.core.models.TrackedData;

import java.util.List;

public abstract class DashboardViewHolder extends AbstractFeedHolder {
    ImageView rankFlagView;
    ProgressBar goalProgressBar;
    TextView goalPercentageView;
    TextView rankValueView;
    TextView rankTopTextView;
    TextView rankBottomTextView;
    TextView visitsCountView;
    TextView nearbyCountView;
    View rankedLeaderboardView;
    View unrankedLeaderboardView;
    protected Context context;

    /**
     * Each tappable area forwards to one FeedListener callback. The ranked and unranked
     * leaderboard views share one listener, so a rank tap works whichever of the two is visible.
     */
    public DashboardViewHolder(View itemView, FeedListener feedListener) {
        super(itemView);
        this.context = itemView.getContext();

        this.visitsCountView = itemView.findViewById(R.id.dashboard_visits_count);
        this.nearbyCountView = itemView.findViewById(R.id.dashboard_nearby_count);

        this.rankedLeaderboardView = itemView.findViewById(R.id.dashboard_ranked_leaderboard);
        this.rankValueView = itemView.findViewById(R.id.dashboard_rank_value);
        this.rankTopTextView = itemView.findViewById(R.id.dashboard_rank_top_text);

        this.unrankedLeaderboardView = itemView.findViewById(R.id.dashboard_unranked_leaderboard);
        this.rankBottomTextView = itemView.findViewById(R.id.dashboard_rank_bottom_text_view);
        this.rankFlagView = itemView.findViewById(R.id.dashboard_rank_country_flag_image_view);

        this.goalProgressBar = itemView.findViewById(R.id.dashboard_goal_progrsss);
        this.goalPercentageView = itemView.findViewById(R.id.dashboard_goal_percentage);

        itemView.findViewById(R.id.dashboard_visits_container).setOnClickListener(v -> {
            feedListener.onVisitorsClick();
        });
        itemView.findViewById(R.id.dashboard_nearby_container).setOnClickListener(v -> {
            feedListener.onNearbyClick();
        });
        itemView.findViewById(R.id.dashboard_goal_container).setOnClickListener(v -> {
            feedListener.onGoalClick();
        });

        View.OnClickListener rankListener = v -> {
            feedListener.onRankClick();
        };
        this.rankedLeaderboardView.setOnClickListener(rankListener);
        this.unrankedLeaderboardView.setOnClickListener(rankListener);
    }

    /**
     * The percentage label is set right away. The bar animates over 500 ms from its current
     * progress to the target, because ofInt with a single value starts from the property's present
     * value. Without animation the bar is set directly.
     */
    private void setGoalProgress(int progress, boolean animate){
        String placeholder = context.getResources().getString(R.string.daily_goal_progress_percent_placeholder);
        this.goalPercentageView.setText(String.format(placeholder, progress));

        if(animate){
            ObjectAnimator animator = ObjectAnimator.ofInt(this.goalProgressBar, "progress", progress);
            animator.setDuration(500);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.start();
        }else{
            this.goalProgressBar.setProgress(progress);
        }
    }

    /**
     * bindData never animates. updateGoalProgress can be called on its own later with animate set
     * to true to move the bar from its bound value.
     */
    public void bindData(DashboardData data){
        this.updateGoalProgress(data.getTrackedData(), false);
        this.showLeaderboardRank(data.getProfile());
        this.showStatistics(data.getStatistics());
    }

    public void updateGoalProgress(TrackedData trackedData, boolean animate){
        // No tracked data shows 0%, so a recycled holder doesn't keep the previous item's
        // progress.
        if(trackedData == null){
            this.setGoalProgress(0, animate);
            return;
        }

        // Percentage of the daily goal (in minutes) reached, clamped to 0..100
        float dailyVisualMinutes = trackedData.getTotalVisualSeconds() * 100f / (trackedData.getGoalOrDefault() * 60);
        // Casting truncates. For example, 1500 visual seconds against a 20-minute goal gives
        // 1500*100/1200 = 125, which clamps to 100. And 599 seconds against a 20-minute goal gives
        // 49.9, which truncates to 49.
        int progress = (int)dailyVisualMinutes;
        progress = progress < 0 ? 0 : progress;
        progress = progress > 100 ? 100 : progress;

        this.setGoalProgress(progress, animate);
    }

    public void showStatistics(ProfileDashboardStatistics stats){
        // Null statistics leave the count views with whatever text they already had.
        if(stats == null)
            return;

        visitsCountView.setText(String.valueOf(stats.getVisits()));
        nearbyCountView.setText(String.valueOf(stats.getNearbyLearners()));
    }

    public void showLeaderboardRank(Profile profile){
        BadgeUtils.RankInfo rankInfo = profile != null ? BadgeUtils.getRankInfo(profile) : null;
        // A rank counts only when BadgeUtils returns info with a non-null key. Otherwise the
        // unranked view is shown and nothing else is touched.
        boolean showLeaderboard = rankInfo != null && rankInfo.getKey() != null;
        this.unrankedLeaderboardView.setVisibility(showLeaderboard ? View.GONE : View.VISIBLE);
        this.rankedLeaderboardView.setVisibility(showLeaderboard ? View.VISIBLE : View.GONE);

        if(!showLeaderboard)
            return;

        // The first two characters of the key select the leaderboard period
        String bottomText = "";
        // The key must have at least two characters, or substring throws. Any prefix other than
        // the four listed leaves the bottom text empty.
        switch (rankInfo.getKey().substring(0, 2)) {
            case "mc":
            case "mt":
                bottomText = context.getResources().getString(R.string.dash_leaderboard_this_month);
                break;
            case "wc":
            case "wt":
                bottomText = context.getResources().getString(R.string.dash_leaderboard_this_week);
                break;
        }

        this.rankBottomTextView.setText(bottomText);

        // The flag is shown whenever "c" appears anywhere in the key, which includes the "mc" and
        // "wc" prefixes. The image comes from the profile's country code.
        if(rankInfo.getKey().contains("c")){
            this.rankFlagView.setVisibility(View.VISIBLE);
            this.rankFlagView.setImageDrawable(CountryFlags.loadFlag(context, profile.getCountryCode()));
        }

        // A key ending in "p" means the value must be a Float shown as a percentage. Any other key
        // means an Integer rank. A value of the other type makes the cast throw
        // ClassCastException.
        boolean showPercent = rankInfo.getKey().endsWith("p");
        String rank = "";
        if (showPercent){
            this.rankTopTextView.setVisibility(View.VISIBLE);
            float percent = (Float) rankInfo.getValue();
            rank = context.getString(R.string.dash_leaderboard_percent_format, percent);
        }else{
            // INVISIBLE, unlike GONE, keeps the top text's space, so the rank value stays in the
            // same place in both modes.
            this.rankTopTextView.setVisibility(View.INVISIBLE);
            int value = (Integer) rankInfo.getValue();
            rank = context.getString(R.string.leaderboard_rank_format, value);
        }

        this.rankValueView.setText(rank);
    }

    @Override
    public void onBind(Object data) {
        // The item passed in must be a DashboardData.
        this.bindData((DashboardData) data);
    }

    /**
     * Mutable item carrying everything the dashboard card binds. Every field may be null, and the
     * holder's methods handle each null case separately.
     */
    public static class DashboardData implements Item{
        private TrackedData trackedData;
        private List<TrackedData> history;
        private Profile profile;
        private ProfileDashboardStatistics statistics;
        private boolean ranked;

        @Override
        public int getId() {
            // Every instance returns the same constant id, so the list treats any dashboard data
            // as the same single item.
            return -987654321;
        }

        public TrackedData getTrackedData() {
            return trackedData;
        }

        public Profile getProfile() {
            return profile;
        }

        public ProfileDashboardStatistics getStatistics() {
            return statistics;
        }

        public List<TrackedData> getHistory() {
            return history;
        }

        public boolean isRanked() {
            return ranked;
        }

        public void setTrackedData(TrackedData trackedData) {
            this.trackedData = trackedData;
        }

        public void setProfile(Profile profile) {
            this.profile = profile;
        }

        public void setRanked(boolean hasRank) {
            this.ranked = hasRank;
        }

        public void setStatistics(ProfileDashboardStatistics statistics) {
            this.statistics = statistics;
        }

        public void setHistory(List<TrackedData> history) {
            this.history = history;
        }
    }
}
