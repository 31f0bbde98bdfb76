/*
 * Shows a pie chart of the user's skill ranks as one section of the profile overview. The profile
 * comes from a view model that is shared with the parent fragment. Each non-null profile makes
 * this fragment's own chart view model load the skill ranks, and it marks the activities section
 * as shown. When the chart view model emits pie data, the chart is redrawn and the placeholder is
 * replaced by the content. The views are bound in onCreateView, and the observers are attached
 * later in onActivityCreated, so the lateinit fields are set before any emission reaches them.
 */
package com.ralritec.app.ui.profile.overview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import com.github.mikephil.charting.charts.PieChart
import com.ralritec.R
import com.ralritec.app.ui.base.AppFragment
import com.ralritec.core.models.profile.OverviewSection

class ProfileActivitiesFragment : AppFragment() {

    private lateinit var skillsPieChart: PieChart
    private lateinit var content: View
    private lateinit var placeholder: View

    /**
     * This view model is scoped to the parent fragment, so every overview section reads the same
     * profile instance.
     */
    private val overviewViewModel: ProfileOverviewViewModel by viewModels(ownerProducer = {
        requireParentFragment()
    })

    private val activitiesViewModel: SkillsChartViewModel by viewModels()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A null profile is ignored. Every later non-null profile loads the ranks again and marks
        // the section again.
        overviewViewModel.profile.observe(viewLifecycleOwner) { profile ->
            if (profile != null) {
                activitiesViewModel.loadSkillRanks(profile)
                overviewViewModel.markSectionShown(OverviewSection.ACTIVITIES)
            }
        }

        activitiesViewModel.skillsChart.observe(viewLifecycleOwner) { pieData ->
            skillsPieChart.data = pieData
            // Assigning data alone does not repaint the chart, so invalidate forces a redraw.
            skillsPieChart.invalidate()
            // The placeholder stays visible until the first chart emission arrives.
            placeholder.visibility = View.GONE
            content.visibility = View.VISIBLE
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_profile_overview_activities, container, false)

        skillsPieChart = view.findViewById(R.id.skills_pie_chart)
        content = view.findViewById(R.id.content)
        placeholder = view.findViewById(R.id.placeholder)

        // chart settings
        skillsPieChart.holeRadius = 20f
        skillsPieChart.setTransparentCircleRadius(25f)
        skillsPieChart.isRotationEnabled = false
        skillsPieChart.description.isEnabled = false
        skillsPieChart.legend.isEnabled = false
        // The custom renderer is built from the chart's own animator and viewport handler, so it
        // draws within the same bounds and animation state.
        skillsPieChart.renderer = OverviewPieChartRenderer(skillsPieChart, skillsPieChart.animator, skillsPieChart.viewPortHandler)
        skillsPieChart.setTouchEnabled(false)
        // The empty no-data text keeps the chart blank before data arrives, while the placeholder
        // covers it.
        skillsPieChart.setNoDataText("")

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
