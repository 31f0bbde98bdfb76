/*
 * Shows the daily goal screen: a seven-day bar chart of tracked time, text with the selected day's
 * minutes against its goal, a pie chart of learn, practice and social minutes, and a button for
 * choosing the goal level. Every database read runs on the disk executor, and its result is posted
 * to the main-thread executor, which returns early once the fragment is no longer alive. Loading
 * the weekly chart highlights its last bar with the listener enabled, so the selection listener
 * runs showDay, which fills the info text and breakdown and moves the axis highlight. The goal
 * picker stores the chosen level for selectedDate, reloads the chart and sends the level to the
 * web service.
 */
package com.ralritec.app.ui.goals;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.ui.common.dialog.PickerDialog;
import com.ralritec.app.ui.premium.GatedDestination;
import com.ralritec.core.models.TimeSpent;
import com.ralritec.core.models.TrackedData;
import com.ralritec.core.models.TrackedTime;
import com.ralritec.core.room.AppDatabase;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceResult;
import com.ralritec.core.web.goal.GoalsTrackedTimes;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GoalsFragment extends AppFragment {

    /**
     * Gated entry describing this screen, keyed "user-goal", the same key that getImpressionKey
     * returns.
     */
    public static final GatedDestination PERK_INFO = new GatedDestination(
            GoalsFragment.class,
            R.drawable.sub_perk_target,
            R.string.page_title_goals,
            R.string.perk_title_goals,
            R.string.perk_desc_goals,
            "user-goal");

    private AppDatabase db;
    /**
     * Label and minute-value pairs built once in onCreate; the picker adapter and the level button
     * lookup both read them.
     */
    private ArrayList<Pair<String, Integer>> levels      = new ArrayList<>();
    /**
     * Today's date as formatted by TimeSpent.Util; it is set only in onCreate and is the key for
     * reading and writing the day's goal.
     */
    private String                           selectedDate;
    /**
     * Stays null until the weekly chart has been populated, which is why the selection listener
     * checks it.
     */
    private GoalXAxisRenderer                xAxisRender;

    PieChart pieChart;
    BarChart barChart;

    Button levelButton;
    TextView dateText;
    TextView infoText;
    View     breakdownContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleRes(R.string.page_title_goals);

        selectedDate = TimeSpent.Util.formatDate(Calendar.getInstance().getTime());

        db = AppDatabase.getInstance(getContext(), App.getInstance().getDbProvider());

        // The two resource arrays are index-aligned; the string array must not be longer than the
        // value array, or the loop throws.
        int[]    defaultLevelNumbers = getResources().getIntArray(R.array.goal_time_values);
        String[] defaultLevels       = getResources().getStringArray(R.array.goal_time_options);

        for (int i = 0; i < defaultLevels.length; i++) {
            levels.add(Pair.create(defaultLevels[i], defaultLevelNumbers[i]));
        }
    }

    @Override
    protected String getImpressionKey() {
        return "user-goal";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_goals, container, false);

        this.barChart          = root.findViewById(R.id.goal_statistics_bar_chart);
        this.pieChart          = root.findViewById(R.id.skills_chart);
        this.levelButton       = root.findViewById(R.id.goal_challenge_level_button);
        this.dateText          = root.findViewById(R.id.date_text_view);
        this.infoText          = root.findViewById(R.id.goal_info_text_view);
        this.breakdownContainer = root.findViewById(R.id.goals_breakdown_container);

        // Opened by the user, so cancelling only closes the picker.
        this.levelButton.setOnClickListener(v -> {
            showGoalPicker(true);
        });

        // With no stored goal this opens the picker on its own, in the non-user mode.
        this.loadGoalLevel();
        this.setupViews();
        return root;
    }

    /**
     * The slice is drawn at least 10% of the total so small categories stay visible, while the
     * real value is kept as entry data for the label; with a total of 50, a value of 2 gets slice
     * size 5 and the label 2'.
     */
    private PieEntry createSectionEntry(String name, int value, int total) {
        return new PieEntry(Math.max(value, (total * 0.1f)), name, value);
    }

    private void loadWeeklyChart() {
        // Load 1 week of data
        getApp().getDbProvider().getDiskExecutor().execute(() -> {
            // Reads tracked data starting from the first of the last seven days.
            List<TrackedData> data = db.getTrackedTimeDao().loadTrackedData(TimeSpent.Util.getFirstDateOfLast7Days(0));

            getApp().getDbProvider().getMainThreadExecutor().execute(() -> {
                if (!isAlive()) return;
                GoalsChartUtils.populateChart(barChart, data, 7);
                // This cast holds only because populateChart installs a GoalXAxisRenderer on the
                // chart.
                xAxisRender = (GoalXAxisRenderer) barChart.getRendererXAxis();
                // Selects the seventh, last bar with callListener true so the listener fills the
                // day's details.
                barChart.highlightValue(6, 0, true);
            });
        });
    }

    /**
     * Shows the day's minute split, or hides the whole breakdown when the day has no seconds and
     * hideIfZero is set.
     */
    private void showBreakdown(TrackedData trackedData, boolean hideIfZero) {
        if (breakdownContainer.getVisibility() != View.VISIBLE) {
            breakdownContainer.setVisibility(View.VISIBLE);
        }
        if (trackedData.getTotalVisualSeconds() == 0 && hideIfZero) {
            pieChart.clear();
            pieChart.invalidate();
            breakdownContainer.setVisibility(View.GONE);
            return;
        }
        dateText.setText(new SimpleDateFormat("dd MMMM yyyy", this.getContext().getResources().getConfiguration().locale).format(TimeSpent.Util.parseDate(trackedData.getDate())));

        // TODO: Convert the following lines into prettier code (functions?)
        int learn    = Math.round(trackedData.getSeconds("learn") / 60f);
        int practice = Math.round(trackedData.getSeconds("play", "codePlayground") / 60f);
        int social   = Math.round(trackedData.getSeconds("qaDiscussions", "userPost") / 60f);
        List<PieEntry> sections = new ArrayList<>();
        int itemSum = learn + practice + social;
        // With nothing tracked, a total of 99 makes every slice 9.9 through createSectionEntry, so
        // the chart shows three equal slices labelled 0'.
        if (itemSum == 0) {
            // hack :(
            itemSum = 99;
            learn = 0;
            practice = 0;
            social = 0;
        }
        sections.add(createSectionEntry(this.getResources().getString(R.string.goal_section_title_learn), learn, itemSum));
        sections.add(createSectionEntry(this.getResources().getString(R.string.goal_section_title_practice), practice, itemSum));
        sections.add(createSectionEntry(this.getResources().getString(R.string.goal_section_title_social), social, itemSum));

        PieDataSet dataSet = new PieDataSet(sections, "Skills");
        dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
        dataSet.setValueLinePart1Length(1.0f);
        dataSet.setValueLineColor(Color.parseColor("#808080"));
        dataSet.setValueLinePart2Length(0.2f);
        dataSet.setValueTextSize(14);
        dataSet.setValueTextColor(getResources().getColor(R.color.white));
        dataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getPieLabel(float value, PieEntry entry) {
                // Labels show the stored minute value with an apostrophe, not the padded slice
                // size.
                return entry.getData() + "'";
            }
        });
        // Colours follow the order the sections were added: learn, practice, social.
        dataSet.setColors(0xFF99CC00, 0xFFF44336, 0xFF47A5FC);
        PieData pd = new PieData(dataSet);
        pieChart.setData(pd);
        pieChart.invalidate();
    }

    private int getSecondaryTextColor() {
        if (this.getContext() != null && this.getContext().getTheme() != null) {
            TypedValue typedValue = new TypedValue();
            this.getContext().getTheme().resolveAttribute(R.attr.textColorSecondary, typedValue, true);
            return typedValue.data;
        }

        // Fallback grey used when there is no context or theme to resolve the attribute from.
        return 0xFF888888;
    }

    private void loadTodayData() {
        getApp().getDbProvider().getDiskExecutor().execute(() -> {
            TrackedData data = db.getTrackedTimeDao().findTrackedData(selectedDate);
            if (data == null) {
                // A day with no row still gets a TrackedData for the date, so showDay never gets
                // null from here.
                data = new TrackedData(selectedDate);
            }
            TrackedData finalData = data;
            getApp().getDbProvider().getMainThreadExecutor().execute(() -> {
                if (!isAlive()) return;
                showDay(finalData);
            });
        });
    }

    /**
     * Used for days with neither tracked seconds nor a goal on the TrackedData; the goal is then
     * taken from the TrackedTime row for that date.
     */
    private void showTrackedTimeInfo(TrackedData data) {
        getApp().getDbProvider().getDiskExecutor().execute(() -> {
            TrackedTime trackedTime = db.getTrackedTimeDao().findTrackedTime(data.getDate());

            getApp().getDbProvider().getMainThreadExecutor().execute(() -> {
                if (!isAlive()) return;
                if (trackedTime == null) {
                    // Without a row, a fresh TrackedData for the date is passed with hideIfZero
                    // set, so the breakdown is hidden when that data has no seconds.
                    this.showBreakdown(new TrackedData(data.getDate()), true);
                    return;
                }
                this.infoText.setText(String.format(
                        getResources().getString(R.string.daily_goal_info_min_with_placeholders),
                        data.getTotalVisualSeconds() / 60,
                        trackedTime.getGoal()
                ));
                this.infoText.setVisibility(View.VISIBLE);
                this.showBreakdown(new TrackedData(data.getDate()), false);
            });
        });
    }

    private void setupViews() {
        this.setupBarChart();
        this.loadWeeklyChart();
        this.setupPieChart();
    }

    /**
     * A null day reloads today; an empty day with no goal defers to showTrackedTimeInfo; otherwise
     * the goal comes from the data or from a lookup for the date, defaulting to 10.
     */
    private void showDay(TrackedData data) {
        if (data == null) {
            this.loadTodayData();
            return;
        }

        if (data.getTotalVisualSeconds() == 0 && data.getGoal() == null) {
            this.showTrackedTimeInfo(data);
            return;
        }

        if (data.getGoal() != null) {
            this.showGoalProgress(data, data.getGoalInt());
        } else {
            getApp().getDbProvider().getDiskExecutor().execute(() -> {
                Integer trackedGoal = db.getTrackedTimeDao().findGoalForDate(data.getDate());
                if (trackedGoal == null) {
                    trackedGoal = 10;
                }
                Integer finalTrackedGoal = trackedGoal;
                getApp().getDbProvider().getMainThreadExecutor().execute(() -> {
                    if (!isAlive()) return;
                    this.showGoalProgress(data, finalTrackedGoal);
                });
            });
        }

        // The breakdown is drawn right away, while the goal lookup above may still be pending.
        this.showBreakdown(data, false);
    }

    private void loadGoalLevel() {
        getApp().getDbProvider().getDiskExecutor().execute(() -> {
            Integer level = db.getTrackedTimeDao().findLatestGoal();

            getApp().getDbProvider().getMainThreadExecutor().execute(() -> {
                if (!isAlive()) return;
                String levelText = "";
                if (level != null) {
                    // If the stored level matches no option, the button is left with empty text.
                    for (Pair<String, Integer> levelItem : levels) {
                        if (levelItem.second.equals(level)) {
                            levelText = levelItem.first;
                            break;
                        }
                    }
                } else {
                    levelText = getResources().getString(R.string.set_your_daily_goal_level);

                    // Opened as non-user, so cancelling it clears the back stack.
                    showGoalPicker(false);
                }

                levelButton.setText(levelText);
            });
        });
    }

    private void setupBarChart() {
        GoalsChartUtils.styleChart(barChart);

        barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                showDay((TrackedData) e.getData());
                // Moves the axis highlight to the selected bar's x and redraws so the label circle
                // follows the selection.
                if (h != null && xAxisRender != null) {
                    xAxisRender.setHighlightIndex((int) h.getX());
                    barChart.invalidate();
                }
            }

            @Override
            public void onNothingSelected() {
                // Selects the last bar again, so the chart does not stay without a selection.
                barChart.highlightValue(6, 0, true);
            }
        });
    }

    private void setupPieChart() {
        pieChart.setRotationEnabled(false);
        pieChart.setHoleColor(Color.TRANSPARENT);
        pieChart.setHoleRadius(25f);
        pieChart.setTransparentCircleRadius(35f);
        pieChart.getDescription().setEnabled(false);
        pieChart.getLegend().setEnabled(false);
        // Extra top and bottom space leaves room for the labels drawn outside the slices.
        pieChart.setExtraOffsets(5f, 15f, 5f, 15f);
        pieChart.setOnChartValueSelectedListener(pieSelectionListener);
        int color = getSecondaryTextColor();
        pieChart.setEntryLabelColor(color);
        pieChart.setNoDataTextColor(color);
    }

    OnChartValueSelectedListener pieSelectionListener = new OnChartValueSelectedListener() {
        @Override
        public void onValueSelected(Entry entry, Highlight highlight) {
            int messageResId = 0;
            String sectionName = ((PieEntry) entry).getLabel();
            // The section is found by comparing label text with the section title strings; a label
            // matching none of them shows no dialog.
            if (sectionName.equals(getResources().getString(R.string.goal_section_title_learn))) {
                messageResId = R.string.goal_pie_chart_section_information_learn;
            } else if (sectionName.equals(getResources().getString(R.string.goal_section_title_practice))) {
                messageResId = R.string.goal_pie_chart_section_information_practice;
            } else if (sectionName.equals(getResources().getString(R.string.goal_section_title_social))) {
                messageResId = R.string.goal_pie_chart_section_information_social;
            }

            if (messageResId == 0)  {
                return;
            }

            MessageDialog.Builder builder = MessageDialog.newBuilder(getContext());
            builder.setTitle(sectionName);
            builder.setMessage(messageResId);
            builder.setPositiveButton(R.string.action_ok);
            // Clearing the stored highlight on dismissal lets the next tap on the same slice
            // select it again instead of deselecting it.
            builder.setListener((dialog) -> {
                pieChart.getOnTouchListener().setLastHighlighted(null);
                pieChart.highlightValues(null);
            });
            builder.create().showDialog(getFragmentManager());
        }

        @Override
        public void onNothingSelected() {

        }
    };

    private void showGoalProgress(TrackedData data, int goal) {
        // Each category is rounded on its own before summing, so 89 s in each of three categories
        // gives 1 + 1 + 1 = 3 minutes, while rounding the 267 s total would give 4.
        int minutes = Math.round(data.getSocialSeconds() / 60f)
                    + Math.round(data.getLearnSeconds() / 60f)
                    + Math.round(data.getPracticeSeconds() / 60f);
        this.infoText.setText(String.format(
                getResources().getString(R.string.daily_goal_info_min_with_placeholders),
                minutes,
                goal
        ));

        this.infoText.setVisibility(View.VISIBLE);
    }

    /**
     * userOpened false means the picker opened because no goal exists: cancelling then clears the
     * back stack, touches outside do not dismiss it, and choosing a level shows a confirmation
     * message.
     */
    private void showGoalPicker(boolean userOpened) {
        // Fetch existing goal
        getApp().getDbProvider().getDiskExecutor().execute(() -> {
            Integer existingLevel = db.getTrackedTimeDao().findLatestGoal();
            getApp().getDbProvider().getMainThreadExecutor().execute(() -> {
                if (!isAlive()) return;
                int existingIndex = -1;
                if (existingLevel != null) {
                    for (int i = 0; i < levels.size(); i++) {
                        if (levels.get(i).second.equals(existingLevel)) {
                            existingIndex = i;
                            break;
                        }
                    }
                }

                PickerDialog.Builder builder = PickerDialog.newBuilder(getContext());

                builder.setTitle(R.string.goal_popup_title);
                builder.setSingleChoice();
                builder.setAdapter(new GoalLevelAdapter(levels, existingIndex));
                builder.setNotifyOnCancel(true);
                builder.setListener((dialog, result) -> {
                    // A negative result means the dialog was cancelled, which is reported because
                    // notify-on-cancel is set.
                    if (result < 0) {
                        if (!userOpened) {
                            clearBackStack();
                        }

                        return;
                    }

                    Pair<String, Integer> level = levels.get(result);
                    levelButton.setText(level.first);

                    getApp().getDbProvider().getDiskExecutor().execute(() -> {
                        // The chosen level is stored on today's row, which is inserted if it does
                        // not exist yet.
                        TrackedTime trackedTime = db.getTrackedTimeDao().findTrackedTime(selectedDate);
                        if (trackedTime == null) {
                            trackedTime = new TrackedTime();
                            trackedTime.setDate(selectedDate);
                            trackedTime.setGoal(level.second);
                            db.getTrackedTimeDao().insertTrackedTime(trackedTime);
                        } else {
                            trackedTime.setGoal(level.second);
                            db.getTrackedTimeDao().updateTrackedTime(trackedTime);
                        }

                        // Update chart for todays tracked time
                        loadWeeklyChart();

                        // Update the backend
                        App.getInstance().getWebService().request(ServiceResult.class, "Profile/AddTrackedTimes",
                                ParamMap.create().add("trackedTimes", GoalsTrackedTimes.Util.formGoalBody(level.second)),
                                result1 -> {}
                        );
                    });

                    if (!userOpened) {
                        MessageDialog.create(
                                getContext(),
                                R.string.popup_goal_set_title,
                                R.string.popup_goal_set_message,
                                R.string.popup_goal_set_button
                        ).showDialog(getChildFragmentManager());
                    }
                });
                if (!userOpened) {
                    builder.setCanceledOnTouchOutside(false);
                }
                builder.create().showDialog(getChildFragmentManager());
            });
        });
    }
}
