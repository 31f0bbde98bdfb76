/*
 * Builds chart data for a profile's contest record: a pie of total wins, draws and losses, a
 * stacked bar chart of daily wins and losses, and a list of course filter names. updateFromProfile
 * first rebuilds the filter list, which resets the selection to all courses, and then recomputes
 * both charts. selectFilter only changes the selected course id before recomputing the charts.
 * Results reach the UI through LiveData set with setValue, so these calls must come from the main
 * thread. setHighlightColor should come before the updates, because the bar value text color is
 * read only when the bar data is built.
 */
package com.ralritec.app.ui.profile.overview

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.collection.SparseArrayCompat
import com.ralritec.R
import com.ralritec.app.App
import com.ralritec.core.models.ContestHistory
import com.ralritec.core.models.Profile
import com.ralritec.core.models.challenge.ContestStats
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.ValueFormatter

class ChallengesViewModel(application: Application) : AndroidViewModel(application) {
    private var highlightColor = 0
    /**
     * Course ids kept parallel to filterNames, with 0 at index 0 meaning all courses, so a list
     * position maps straight to an id.
     */
    private val courseIds = ArrayList<Int>()
    private val _filterNames = MutableLiveData<List<String>>()
    private val _pieData = MutableLiveData<PieData>()
    private val _barData = MutableLiveData<BarData>()
    private val _pieVisible = MutableLiveData<Boolean>()
    private val _barVisible = MutableLiveData<Boolean>()
    /**
     * 0 means no course filter; any other value keeps only records whose courseId matches it.
     */
    var selectedCourseId: Int = 0
        private set

    val filterNames: LiveData<List<String>>
        get() = _filterNames

    val pieData: LiveData<PieData>
        get() = _pieData

    val barData: LiveData<BarData>
        get() = _barData

    val pieVisible: LiveData<Boolean>
        get() = _pieVisible

    val barVisible: LiveData<Boolean>
        get() = _barVisible

    private fun updateContestBars(contest_history: List<ContestHistory>) {
        val entries = ArrayList<BarEntry>()
        val index = SparseArrayCompat<ContestHistory>()

        // Sum up wins and losses per day
        for (history in contest_history) {
            if (selectedCourseId != 0 && selectedCourseId != history.courseId) continue
            // Whole days since the Unix epoch in UTC serve as the sparse key, so records on the
            // same day share one aggregate entry; a time of 90,000,000 ms gives day 1.
            val pointDay = (history.date.time / (24 * 60 * 60 * 1000)).toInt()
            var point = index.get(pointDay)
            if (point == null) {
                point = ContestHistory()
                index.put(pointDay, point)
            }
            point.wins += history.wins
            point.loses += history.loses
        }
        // SparseArrayCompat keeps keys sorted ascending, so removing from index 0 drops the oldest
        // days and keeps the latest 15.
        if (index.size() > 15) {
            index.removeAtRange(0, index.size() - 15)
        }
        for (i in 0 until index.size()) {
            val history = index.valueAt(i)
            // X is the position rather than the day, so days without contests leave no gap; losses
            // stack below zero and wins above, and the formatter prints absolute values.
            entries.add(BarEntry(i.toFloat(), floatArrayOf(-history.loses.toFloat(), history.wins.toFloat())))
        }
        val dataSet = BarDataSet(entries, "Skills")
        dataSet.setValueFormatter(ZeroHidingFormatter())
        dataSet.setColors(-12298906, -7485633)
        dataSet.setValueTextColor(highlightColor)

        // With fewer than 5 days the chart is hidden, though its data is still published.
        val hide = index.size() < 5
        _barData.setValue(BarData(dataSet))
        _barVisible.setValue(!hide)
    }

    private fun updateContestStats(contest_stats: List<ContestStats>) {
        var wins = 0
        var loses = 0
        var draws = 0
        for (stats in contest_stats) {
            if (selectedCourseId != 0 && selectedCourseId != stats.courseId) continue
            wins += stats.wins
            loses += stats.loses
            draws += stats.draws
        }
        // The total is taken before the minimums below are applied, so the label threshold uses
        // raw counts. With a total of 720 the floor is 10, so 3 wins are drawn as 10. Any total
        // under 72 gives a floor of 0 and leaves the counts unchanged.
        val total = wins + loses + draws
        // Non-empty slices get at least 1/72 of the total so they stay visible
        if (wins > 0 && wins < (total / 72.0f).toInt()) {
            wins = (total / 72.0f).toInt()
        }
        if (loses > 0 && loses < (total / 72.0f).toInt()) {
            loses = (total / 72.0f).toInt()
        }
        if (draws > 0 && draws < (total / 72.0f).toInt()) {
            draws = (total / 72.0f).toInt()
        }
        val app = getApplication<App>()

        val entries = listOf(
                PieEntry(wins.toFloat(), app.getResources().getString(R.string.skills_challenge_pie_won)),
                PieEntry(draws.toFloat(), app.getResources().getString(R.string.skills_challenge_pie_draw)),
                PieEntry(loses.toFloat(), app.getResources().getString(R.string.skills_challenge_pie_lost))
        )


        val dataSet = PieDataSet(entries, " ")
        dataSet.setValueFormatter(object : ValueFormatter() {
            override fun getFormattedValue(value: Float): String {
                // Slices below 20/360 of the raw total get no label; with a total of 720, that is
                // any slice under 40.
                if (value < total * 20 / 360.0f) {
                    return ""
                } else {
                    return Math.abs(value).toInt().toString()
                }
            }
        })
        dataSet.setValueTextColor(-1)
        dataSet.setValueTextSize(app.getResources().getInteger(R.integer.skills_challenges_pie_font_size).toFloat())
        dataSet.setSliceSpace(2f)
        dataSet.setColors(-7485633, -8947832, -12298906)

        _pieData.setValue(PieData(dataSet))
        // A pie with fewer than two contests in total is hidden.
        _pieVisible.setValue(total >= 2)
    }

    private fun loadFilters(profile: Profile) {
        courseIds.clear()
        // Only playable courses in which the profile has a skill become filter options, in the
        // order getPlayableCourses returns them.
        val filtered = App.getInstance().adManager.getPlayableCourses()!!
                .filter { course -> profile.getSkill(course.getId()) != null }

        val names = ArrayList<String>()
        // Rebuilding the list resets the selection to all courses, so a later position still
        // indexes the current list.
        selectedCourseId = 0
        courseIds.add(0)
        names.add(getApplication<App>().getResources().getString(R.string.filter_item_all))
        for (course in filtered) {
            courseIds.add(course.id)
            names.add(course.getLanguageName())
        }
        _filterNames.setValue(names)
    }

    fun hasChallengeSkills(profile: Profile): Boolean {
        // A null or empty challengeSkills gives false.
        return profile.challengeSkills?.size?.let { it > 0 } ?: false
    }

    fun updateFromProfile(profile: Profile) {
        if (profile.skills != null) {
            // Filters load before the charts, so the charts are computed with the reset selection.
            loadFilters(profile)
        }
        if (profile.contestStats != null) {
            updateContestStats(profile.contestStats)
        }
        if (profile.contestHistory != null) {
            updateContestBars(profile.contestHistory)
        }
    }

    fun selectFilter(profile: Profile, position: Int) {
        // position must lie within the list built by loadFilters, since it indexes courseIds,
        // which runs parallel to the published names.
        selectedCourseId = courseIds.get(position)
        if (profile.contestStats != null) {
            updateContestStats(profile.contestStats)
        }
        if (profile.contestHistory != null) {
            updateContestBars(profile.contestHistory)
        }
    }

    fun setHighlightColor(color: Int) {
        highlightColor = color
    }

    /**
     * Hides zero values, such as a day with no losses, and prints the rest as absolute integers so
     * that negative loss bars show positive counts.
     */
    private class ZeroHidingFormatter() : ValueFormatter() {
        override fun getFormattedValue(value: Float): String {
            if (value == 0f) {
                return ""
            } else {
                return Math.abs(value).toInt().toString()
            }
        }
    }
}
