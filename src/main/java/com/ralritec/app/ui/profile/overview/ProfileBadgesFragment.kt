/*
 * Shows a single row of the user's badges in the profile overview, with a view-all button and item
 * taps that open the standalone badges page. A non-null profile from the view model shared with
 * the parent fragment triggers loadAchievements on this fragment's own view model, and it marks
 * the badges section as shown. Each achievements emission is cut down to the grid's span count, so
 * only as many badges as fit in one row are shown. The span count comes from the screen width when
 * the view is created. On a configuration change it is computed again, and the cached list is
 * trimmed again without reloading.
 */
package com.ralritec.app.ui.profile.overview

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralritec.R
import com.ralritec.app.ui.base.AppFragment
import com.ralritec.app.ui.common.actions.DisplayUtils
import com.ralritec.app.ui.profile.badges.AchievementAdapter
import com.ralritec.app.ui.profile.badges.StandaloneBadgesFragment
import com.ralritec.core.models.Achievement
import com.ralritec.core.models.profile.OverviewSection

class ProfileBadgesFragment : AppFragment() {

    private lateinit var content: View
    private lateinit var placeholder: View
    private lateinit var viewAllButton: Button
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: AchievementAdapter

    private val overviewViewModel: ProfileOverviewViewModel by viewModels(ownerProducer = {
        requireParentFragment()
    })

    private val badgesViewModel: AchievementsViewModel by viewModels()

    // Number of badges that fit into one row of the screen width
    private fun getBadgeColumnCount(): Int{
        // Worked example: with a 1080 px width, a 100 px badge and a 10 px gap, the result is 1080
        // / (100 + 2 * 10) = 9 columns. toInt drops any fraction, so a partial badge never counts.
        val screenSize = DisplayUtils.getScreenSize(requireContext())
        val gap = resources.getDimensionPixelSize(R.dimen.profile_badge_virtual_gap).toFloat()
        val size = resources.getDimensionPixelSize(R.dimen.profile_badge_size)
        return (screenSize.x / (size + 2 * gap)).toInt()
    }

    private fun openStandaloneBadges(
        selectedAchievement: Achievement? = null
    ) {
        // The user id is always passed under "id". The selected badge id is added only when a
        // specific badge was tapped, so the view-all button opens the page with nothing selected.
        val bundle = bundleOf("id" to overviewViewModel.userId)
        if(selectedAchievement != null){
            bundle.putInt("argSelectedBadgeId", selectedAchievement.id)
        }
        navigateToPageWithBundle(
            StandaloneBadgesFragment::class.java,
            bundle
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        overviewViewModel.profile.observe(viewLifecycleOwner) { profile ->
            if (profile != null) {
                badgesViewModel.loadAchievements(profile)
                overviewViewModel.markSectionShown(OverviewSection.BADGES)
            }
        }

        badgesViewModel.achievements.observe(viewLifecycleOwner) { achievements ->
            content.visibility = View.VISIBLE
            placeholder.visibility = View.GONE
            // The span count read here is whatever the grid currently holds, which may have been
            // updated by onConfigurationChanged. For example, 12 items with 9 columns keeps items
            // 0 to 8, and lists no longer than the span count are passed through unchanged.
            val lastBadges = if (achievements.items.size > ((recyclerView.layoutManager as GridLayoutManager).spanCount)) {
                // subList returns a view over the first items of the emitted list, not a separate
                // copy.
                achievements.items.subList(0, (recyclerView.layoutManager as GridLayoutManager).spanCount)
            } else {
                achievements.items
            }
            adapter.setAchievements(lastBadges)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val spanCount = getBadgeColumnCount()
        (recyclerView.layoutManager as GridLayoutManager).spanCount = spanCount

        // This reuses the last emitted value instead of loading again. If nothing has been emitted
        // yet, it is null and the observer fills the grid later.
        val achievementList = badgesViewModel.achievements.value
        if(achievementList != null){
            val lastBadges = if (achievementList.items.size > spanCount) {
                achievementList.items.subList(0, spanCount)
            } else {
                achievementList.items
            }
            adapter.setAchievements(lastBadges)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_profile_overview_badges, container, false)

        content = view.findViewById(R.id.content)
        placeholder = view.findViewById(R.id.placeholder)
        recyclerView = view.findViewById(R.id.recycler_view)
        viewAllButton = view.findViewById(R.id.view_all_button)

        viewAllButton.setOnClickListener {
            openStandaloneBadges()
        }

        adapter = AchievementAdapter(onItemClick = {
            openStandaloneBadges(it)
        })
        // The initial column count is taken from the screen width at view creation. Trimming in
        // the observer depends on this being a GridLayoutManager.
        recyclerView.layoutManager = GridLayoutManager(recyclerView.context, getBadgeColumnCount())
        recyclerView.adapter = adapter

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
