/*
 * Turns a profile's five skill ranks into pie chart data and publishes it, while profiles without
 * ranks leave the chart unchanged. Each rank becomes a labelled slice, the slices are ordered by
 * size and given a fixed color list, and then the data is posted.
 */
package com.ralritec.app.ui.profile.overview

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ralritec.R
import com.ralritec.app.App
import com.ralritec.core.models.Profile
import com.ralritec.core.models.SkillRanks
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import kotlin.math.sqrt

class SkillsChartViewModel(application: Application) : AndroidViewModel(application) {

    private val _skillsChart = MutableLiveData<PieData>()
    val skillsChart : LiveData<PieData> get() = _skillsChart

    private fun buildChart(ranks: SkillRanks) {
        val chartItems: MutableList<PieEntry> = ArrayList()
        // Slice size is 0.5 + 0.5·sqrt(rank), so a rank of 0 still gets half a unit and 1 gets a
        // full one; 0.25 gives 0.75. The third value is the rank as a whole percent, so 0.25 gives
        // 25.
        chartItems.add(PieEntry(sqrt(ranks.challenger) * 0.5f + 0.5f, getApplication<App>().resources.getString(R.string.skills_chart_challenger), (ranks.challenger * 100).toInt()))
        chartItems.add(PieEntry(sqrt(ranks.learner) * 0.5f + 0.5f, getApplication<App>().resources.getString(R.string.skills_chart_learner), (ranks.learner * 100).toInt()))
        chartItems.add(PieEntry(sqrt(ranks.influencer) * 0.5f + 0.5f, getApplication<App>().resources.getString(R.string.skills_chart_influencer), (ranks.influencer * 100).toInt()))
        chartItems.add(PieEntry(sqrt(ranks.contributor) * 0.5f + 0.5f, getApplication<App>().resources.getString(R.string.skills_chart_contributor), (ranks.contributor * 100).toInt()))
        chartItems.add(PieEntry(sqrt(ranks.coder) * 0.5f + 0.5f, getApplication<App>().resources.getString(R.string.skills_chart_coder), (ranks.coder * 100).toInt()))
        // Sorts smallest slice first, so the colors below follow size order rather than staying
        // with one skill.
        chartItems.sortWith(SkillRankComparator.BY_VALUE)
        val chartDataSet = PieDataSet(chartItems, "Skills")
        chartDataSet.setColors(-0xdcaaf, -0x7238c1, -0xe9616c, -0xb85a04, -0xbb9939)
        _skillsChart.setValue(PieData(chartDataSet))
    }

    fun loadSkillRanks(profile: Profile) {
        // A null rank set builds nothing, so observers keep any earlier chart.
        profile.getSkillRanks()?.let { buildChart(it) }
    }

    private class SkillRankComparator : Comparator<PieEntry> {
        override fun compare(left: PieEntry, right: PieEntry): Int {
            // Compares slice sizes only; equal sizes count as equal and carry no order by label.
            return left.getY().compareTo(right.getY())
        }

        companion object {
            val BY_VALUE: SkillRankComparator = SkillRankComparator()
        }
    }
}
