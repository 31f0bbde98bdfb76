/*
 * Shows a profile's challenge statistics as a pie chart and a bar chart, with a spinner that
 * filters them and a button that opens a challenge course picker for that profile. The profile
 * view model is shared with the parent fragment, while the challenges view model belongs to this
 * fragment. onCreateView binds the views into lateinit fields and styles the charts, and
 * onActivityCreated then registers LiveData observers that use those fields. Each non-null profile
 * is passed into the challenges view model, which emits filter names, chart data and visibility
 * flags that the observers apply to the views.
 */
package com.ralritec.app.ui.profile.overview

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.fragment.app.viewModels
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.ralritec.R
import com.ralritec.app.theme.ColorUtils
import com.ralritec.app.ui.base.AppFragment
import com.ralritec.app.ui.common.dialog.showChallengeCoursePicker
import com.ralritec.core.models.AppUnlockLevel
import com.ralritec.core.models.profile.OverviewSection

class ProfileChallengesFragment : AppFragment() {

    /**
     * Scoped to the parent fragment, so the profile and the isOwnProfile flag come from the same
     * instance the parent overview uses.
     */
    private val overviewViewModel by viewModels<ProfileOverviewViewModel>(
        ownerProducer = { requireParentFragment() }
    )
    /**
     * Scoped to this fragment; it keeps the selected filter and selectedCourseId and builds chart
     * data from the profile.
     */
    private val challengesViewModel by viewModels<ChallengesViewModel>()
    private lateinit var challengeBlock: View
    private lateinit var filterSpinner: android.widget.Spinner
    private lateinit var noContestsPie: View
    private lateinit var noContestsBar: View
    private lateinit var challengeBarChartContainer: View
    private lateinit var challengesChartsContainer: View
    private lateinit var challengePieChart: PieChart
    private lateinit var challengeBarChart: BarChart
    private lateinit var challengeButton: android.widget.Button
    private lateinit var placeholder: View

    override fun onActivityCreated(savedInstanceState: android.os.Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val color = ColorUtils.resolveThemeColor(requireContext(), R.attr.textColorSecondary)
        // The highlight color is set before the observers are registered, so it is already in
        // place when the first profile reaches updateFromProfile.
        challengesViewModel.setHighlightColor(color)

        // A null profile changes nothing, so the placeholder stays; the first non-null value swaps
        // the placeholder for the charts container.
        overviewViewModel.profile.observe(viewLifecycleOwner) { profile ->
            if (profile == null) return@observe
            challengesViewModel.updateFromProfile(profile)
            challengesChartsContainer.visibility = View.VISIBLE
            placeholder.visibility = View.GONE
            // The button shows only for another user's profile that has challenge skills and only
            // once PLAY_CHALLENGES is unlocked; on the user's own profile hasSkills is false, so
            // the unlock check is skipped.
            val hasSkills = !overviewViewModel.isOwnProfile && challengesViewModel.hasChallengeSkills(profile)
            val isEnabled = hasSkills && app
                .lessonProgressManager
                .isLevelUnlocked(AppUnlockLevel.PLAY_CHALLENGES)
            challengeButton.visibility = if (isEnabled) View.VISIBLE else View.GONE
            // Reports the section to the parent's view model on every non-null profile update.
            overviewViewModel.markSectionShown(OverviewSection.CHALLENGES)
        }

        // A new adapter is built for each emitted list, replacing the spinner items; spinner
        // positions map back to filters through selectFilter.
        challengesViewModel.filterNames.observe(viewLifecycleOwner) { names ->
            val adapter = ArrayAdapter(requireContext(), R.layout.view_spinner_item, names)
            adapter.setDropDownViewResource(android.R.layout.simple_list_item_1)
            filterSpinner.adapter = adapter
        }

        challengesViewModel.pieData.observe(viewLifecycleOwner) { data ->
            challengePieChart.data = data
            challengePieChart.invalidate()
        }
        challengesViewModel.pieVisible.observe(viewLifecycleOwner) { visible ->
            challengePieChart.visibility = if (visible) View.VISIBLE else View.GONE
            noContestsPie.visibility = if (visible) View.GONE else View.VISIBLE
            // The block stays visible if either chart is visible or a course is selected; for
            // example, both charts hidden with course id 0 hides it, but the same with a nonzero
            // course id keeps it.
            challengeBlock.visibility =
                if (challengeBarChartContainer.visibility == View.VISIBLE
                    || challengePieChart.visibility == View.VISIBLE
                    || challengesViewModel.selectedCourseId != 0) View.VISIBLE
                else View.GONE
        }

        challengesViewModel.barData.observe(viewLifecycleOwner) { data ->
            challengeBarChart.data = data
            challengeBarChart.invalidate()
        }
        challengesViewModel.barVisible.observe(viewLifecycleOwner) { visible ->
            challengeBarChartContainer.visibility = if (visible) View.VISIBLE else View.GONE
            noContestsBar.visibility = if (visible) View.GONE else View.VISIBLE
            // Same rule as the pie observer, recomputed here because either visibility flag may
            // arrive last and each observer reads the current state of both views.
            challengeBlock.visibility =
                if (challengeBarChartContainer.visibility == View.VISIBLE
                    || challengePieChart.visibility == View.VISIBLE
                    || challengesViewModel.selectedCourseId != 0) View.VISIBLE
                else View.GONE
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        // Views are looked up once; the observers in onActivityCreated depend on these fields
        // already being bound.
        val view = inflater.inflate(R.layout.fragment_profile_overview_challenges, container, false)
        challengeBlock = view.findViewById(R.id.challenge_chart_container)
        filterSpinner = view.findViewById(R.id.challenge_spinner)
        noContestsPie = view.findViewById(R.id.challenge_pie_chart_empty)
        noContestsBar = view.findViewById(R.id.challenge_bar_chart_empty)
        challengeBarChartContainer = view.findViewById(R.id.challenge_bar_chart_container)
        challengesChartsContainer = view.findViewById(R.id.challenges_charts_container)
        challengePieChart = view.findViewById(R.id.challenge_pie_chart)
        challengeBarChart = view.findViewById(R.id.challenge_bar_chart)
        challengeButton = view.findViewById(R.id.challenge_button)
        placeholder = view.findViewById(R.id.placeholder)

        // Style pie chart
        challengePieChart.isRotationEnabled = false
        // With touch and rotation off and entry labels hidden, the legend, tinted with the
        // secondary text color, is what identifies the slices.
        challengePieChart.description = null
        challengePieChart.setHoleColor(Color.TRANSPARENT)
        challengePieChart.setDrawEntryLabels(false)
        challengePieChart.setTouchEnabled(false)
        val legend = challengePieChart.legend
        legend.textColor = ColorUtils.resolveThemeColor(requireContext(), R.attr.textColorSecondary)

        // Style bar chart
        challengeBarChart.setPinchZoom(false)
        challengeBarChart.setDoubleTapToZoomEnabled(false)
        // The x axis and right axis are disabled and left-axis labels hidden, leaving plain bars
        // with no legend or description.
        val xAxis: XAxis = challengeBarChart.xAxis
        xAxis.isEnabled = false
        val yAxis: YAxis = challengeBarChart.axisRight
        yAxis.isEnabled = false
        challengeBarChart.axisLeft.setDrawLabels(false)
        challengeBarChart.setDrawGridBackground(false)
        val barLegend = challengeBarChart.legend
        barLegend.isEnabled = false
        val desc = challengeBarChart.description
        desc.isEnabled = false
        challengeBarChart.setTouchEnabled(false)

        challengeButton.setOnClickListener {
            // Relies on a profile being present, since the button only becomes visible from the
            // profile observer after a non-null value; the visibility conditions are checked again
            // before the picker opens.
            val profile = overviewViewModel.profile.value!!
            if (!overviewViewModel.isOwnProfile && challengesViewModel.hasChallengeSkills(profile)) {
                showChallengeCoursePicker(
                    appActivity,
                    childFragmentManager,
                    profile.id,
                    profile.challengeSkills,
                )
            }
        }

        filterSpinner.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    // Selections that arrive before a profile exists are ignored, and
                    // onNothingSelected does nothing.
                    val profile = overviewViewModel.profile.value ?: return
                    challengesViewModel.selectFilter(profile, position)
                }
                override fun onNothingSelected(parent: AdapterView<*>) {}
            }

        return view
    }
}
