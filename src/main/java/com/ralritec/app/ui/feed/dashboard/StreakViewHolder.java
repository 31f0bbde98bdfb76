/*
 * Adds a streak progress bar and two streak labels to the dashboard card by extending
 * showStatistics. bindData in the base class calls showStatistics, so the streak views refresh
 * together with the counts.
 */
package com.ralritec.app.ui.feed.dashboard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralritec.R;
import com.ralritec.app.ui.feed.cards.FeedListener;
import com.ralritec.core.models.ProfileDashboardStatistics;
import com.ralritec.core.models.Streak;

public class StreakViewHolder extends DashboardViewHolder {
    ProgressBar streakProgressBar;
    TextView streakTextView;
    TextView streakTotalView;

    public static StreakViewHolder create(ViewGroup parent, FeedListener feedListener){
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.view_feed_dashboard, parent, false);
        return new StreakViewHolder(view, feedListener);
    }

    public StreakViewHolder(View itemView, FeedListener feedListener) {
        super(itemView, feedListener);
        this.streakProgressBar = itemView.findViewById(R.id.profile_dashboard_streak_progress_bar);
        this.streakTextView = itemView.findViewById(R.id.profile_dashboard_streak_text_view);
        this.streakTotalView = itemView.findViewById(R.id.profile_dashboard_streak_total);
    }

    @Override
    public void showStatistics(ProfileDashboardStatistics stats) {
        // The base counts are filled first. Null statistics then leave the streak views unchanged
        // as well.
        super.showStatistics(stats);
        if(stats == null) return;

        // getStreak must not return null here, and getStreakMax must be non-zero, or the division
        // below throws.
        Streak streak = stats.getStreak();

        // Integer percentage, truncated: a streak of 3 with a maximum of 7 gives 300/7 = 42.
        int progress = (streak.getStreak() * 100) / streak.getStreakMax();
        this.streakProgressBar.setProgress(progress);

        String placeholder = this.context.getResources().getString(R.string.dash_streak_progress_stats_placeholder);
        this.streakTextView.setText(String.format(placeholder, streak.getStreak(), streak.getStreakMax()));

        placeholder = this.context.getResources().getString(R.string.dash_total_streak_format);
        this.streakTotalView.setText(String.format(placeholder, streak.getTotalStreak()));
    }
}
