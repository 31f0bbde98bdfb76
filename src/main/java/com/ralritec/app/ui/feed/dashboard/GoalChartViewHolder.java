/*
 * Adds a bar chart of daily goal history to the dashboard card. The static create inflates the
 * layout and is the only way to build this holder, since the constructor is private.
 */
package com.ralritec.app.ui.feed.dashboard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.BarChart;
import com.ralritec.R;
import com.ralritec.app.ui.feed.cards.FeedListener;
import com.ralritec.app.ui.goals.GoalsChartUtils;
import com.ralritec.core.models.TrackedData;

import java.util.List;

public class GoalChartViewHolder extends DashboardViewHolder {
    BarChart goalChart;

    public static GoalChartViewHolder create(ViewGroup parent, FeedListener feedListener){
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.view_feed_profile_dashboard, parent, false);
        return new GoalChartViewHolder(view, feedListener);
    }

    private GoalChartViewHolder(View itemView, FeedListener feedListener) {
        super(itemView, feedListener);
        this.goalChart = itemView.findViewById(R.id.dashboard_goal_chart);
        GoalsChartUtils.styleChart(this.goalChart);
        // Touch is turned off so the chart can't be dragged or zoomed inside the feed card.
        this.goalChart.setTouchEnabled(false);
    }

    @Override
    public void bindData(DashboardData data) {
        super.bindData(data);
        // The chart is filled after the base card is bound. The history list is passed to
        // GoalsChartUtils together with the value 7.
        this.setChartData(data.getHistory());
    }

    public void setChartData(List<TrackedData> dailyHistory){
        // Null history hides the chart, but an empty list still shows it.
        if(dailyHistory != null){
            GoalsChartUtils.populateChart(goalChart, dailyHistory, 7);
            goalChart.setVisibility(View.VISIBLE);
        }else {
            goalChart.setVisibility(View.GONE);
        }
    }
}
