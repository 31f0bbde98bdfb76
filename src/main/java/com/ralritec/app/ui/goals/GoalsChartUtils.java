/*
 * Turns per-day tracked time into an MPAndroidChart bar chart, with one bar per day scaled against
 * the daily goals. styleChart installs the custom bar renderer and hides the legend, the right
 * axis and the left-axis labels. It also sets an x-axis formatter that maps bar index i to the day
 * label of TimeSpent.Util.getFirstDateOfLast7Days(i). populateChart uses the same mapping to line
 * up tracked days with bar indexes and passes the list to createBarData, which also sets the left
 * axis maximum. populateChart then installs the custom x-axis renderer once data is set.
 */
package com.ralritec.app.ui.goals;

import android.content.Context;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.core.models.TimeSpent;
import com.ralritec.core.models.TrackedData;

import java.util.ArrayList;
import java.util.List;

public class GoalsChartUtils {

    /**
     * Builds one entry per day index, from 0 to chartDaysCount-1, from the records whose date
     * string equals the date for that index, and then redraws. A null list returns before the
     * chart is touched, so any earlier data stays shown.
     */
    public static void populateChart(BarChart dailyChart, List<TrackedData> trackedData, int chartDaysCount) {

        Context context = dailyChart.getContext();

        if(trackedData == null){
            return;
        }

        ArrayList<TrackedData> chartList = new ArrayList<>(chartDaysCount);

        for (int i = 0; i < chartDaysCount; i++) {

            // The index passed here becomes the bar's x value, which is the same index
            // styleChart's formatter turns back into a day label.
            String date = TimeSpent.Util.getFirstDateOfLast7Days(i);

            for (TrackedData data : trackedData) {
                if (data.getDate().equals(date)) {
                    chartList.add(data);
                }
            }

            // Adds an empty TrackedData for the day when no record matched. For example, with no
            // tracked data at all, each pass adds a placeholder and the chart still gets
            // chartDaysCount bars.
            if(chartList.size() < i+1){
                TrackedData dateWithoutData = new TrackedData(date);
                chartList.add(dateWithoutData);
            }
        }


        BarData barData = createBarData(dailyChart, context, chartList);

        // Data must be set before the renderer below is built, because it reads the first data set
        // of getBarData() for its axis dependency.
        dailyChart.setData(barData);
        dailyChart.setXAxisRenderer(new GoalXAxisRenderer(dailyChart.getViewPortHandler(),
                dailyChart.getXAxis(),
                dailyChart.getTransformer(((IBarDataSet)dailyChart.getBarData().getDataSets().get(0)).getAxisDependency()),
                context.getResources().getColor(R.color.goals_bar_highlighted_color),
                context.getResources().getDimensionPixelSize(R.dimen.goals_chart_x_axis_label_highlight_radius)));
        dailyChart.invalidate();
    }

    /**
     * Makes one bar entry per list item at x equal to its index. It sets the left axis maximum to
     * whichever is higher: the tallest bar or 120% of the largest goal.
     */
    private static BarData createBarData(BarChart dailyChart, Context context, ArrayList<TrackedData> trackedData) {

        List<BarEntry> entries = new ArrayList<>(trackedData.size());
        /** Maximum chart value in minutes. */
        float maxSpent = 0;
        /** Maximum goal value in minutes. */
        int maxGoal = 0;
        for (int i = 0; i < trackedData.size(); i++) {
            // Seconds become minutes, so 5400 seconds gives a bar height of 90.0. Each entry keeps
            // its TrackedData as the entry's data object.
            float minutes = trackedData.get(i).getTotalVisualSeconds() / 60.0F;
            int goal = trackedData.get(i).getGoalInt();
            entries.add(new BarEntry(i, minutes, trackedData.get(i)));
            if (minutes > maxSpent) {
                maxSpent = minutes;
            }
            if (goal > maxGoal) {
                maxGoal = goal;
            }
        }

        // With every goal at 0 the headroom falls back to a goal of 10, giving an axis floor of
        // 12. If the largest goal is 60, the threshold is 72: a longest day of 50 minutes gives an
        // axis top of 72, while a day of 90 keeps it at 90.
        maxGoal = maxGoal != 0 ? maxGoal : 10;
        /* 20% of buffer */
        float threshold = maxGoal * 1.2F;
        if (maxSpent < threshold) {
            maxSpent = threshold;
        }

        BarDataSet set1 = new BarDataSet(entries, "BarDataSet");
        set1.setColor(context.getResources().getColor(R.color.goals_bar_color));
        set1.setHighLightColor(context.getResources().getColor(R.color.goals_bar_highlighted_color));

        // create a data object with the data sets
        BarData data = new BarData(set1);
        // Bar width is in x-axis units, so each bar takes a quarter of the space between
        // neighbouring day indexes.
        data.setBarWidth(0.25F);
        // The maximum is set on the left axis even though styleChart hides its labels, because
        // that axis still fixes the vertical scale.
        dailyChart.getAxisLeft().setAxisMaximum(maxSpent);
        return data;
    }

    /**
     * Sets look and renderers only and needs no data. Its x-axis formatter expects x values to be
     * day indexes as populateChart produces them.
     */
    public static void styleChart(BarChart dailyChart) {

        Context context = dailyChart.getContext();

        dailyChart.setRenderer(new GoalBarRenderer(dailyChart, dailyChart.getAnimator(), dailyChart.getViewPortHandler(),
                context.getResources().getColor(R.color.app_accent_color)));

        XAxis xAxis = dailyChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // Granularity 1 keeps x labels on whole indexes, so the int cast in the formatter drops
        // nothing.
        xAxis.setGranularity(1);
        xAxis.setLabelCount(7);
        xAxis.setTextSize(13);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return TimeSpent.Util.getShortDayOfWeekFromDate(
                        TimeSpent.Util.getFirstDateOfLast7Days((int)value), context
                );
            }
        });
        xAxis.setTextColor(ColorUtils.resolveThemeColor(context, R.attr.textColorSecondary));

        YAxis rightYAxis = dailyChart.getAxisRight();
        rightYAxis.setDrawAxisLine(false);
        rightYAxis.setDrawLabels(false);
        rightYAxis.setDrawGridLines(false);

        YAxis leftYAxis = dailyChart.getAxisLeft();
        leftYAxis.setDrawGridLines(false);
        leftYAxis.setGranularityEnabled(true);
        leftYAxis.setDrawAxisLine(false);
        leftYAxis.setDrawLabels(false);
        dailyChart.setDrawValueAboveBar(false);

        dailyChart.getLegend().setEnabled(false);

        dailyChart.setMaxVisibleValueCount(7);
        dailyChart.setScaleEnabled(false);
        dailyChart.setDescription(null);
        dailyChart.setExtraBottomOffset(15);

        // With an empty no-data text, a chart without data draws nothing instead of the library's
        // default message.
        dailyChart.setNoDataText("");
    }
}
