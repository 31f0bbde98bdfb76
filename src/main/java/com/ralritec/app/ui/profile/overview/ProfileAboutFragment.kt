/*
 * Shows the "about" part of a profile overview: the bio, the connected accounts, moderator and pro
 * status, rank, and XP progress toward the next level. The fragment shares
 * ProfileOverviewViewModel with its parent fragment and owns a ProfileBioViewModel for the same
 * user id. onCreateView looks up every view and wires the clicks. onActivityCreated then observes
 * the overview result, switching between content, placeholder and error view before binding the
 * bio, accounts and profile. A separate bio observer rebinds only the bio, so the views must
 * already exist before either observer fires.
 */
package com.ralritec.app.ui.profile.overview

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bundle.BundleBuilder
import app.courses.core.extensions.exhaustive
import com.ralritec.R
import com.ralritec.app.App
import com.ralritec.app.features.content.TextFormatter
import com.ralritec.app.theme.ColorUtils
import com.ralritec.app.ui.accounts.ConnectedAccountsFragment
import com.ralritec.app.ui.accounts.UrlConnectAccountFragment
import com.ralritec.app.ui.accounts.WebViewConnectAccountFragment
import com.ralritec.app.ui.base.AppFragment
import com.ralritec.app.ui.common.widgets.BadgeUtils
import com.ralritec.app.ui.common.widgets.ThemeUtils
import com.ralritec.app.ui.premium.ChooseSubscriptionFragment
import com.ralritec.app.ui.profile.bio.EditBioFragment
import com.ralritec.app.ui.profile.connections.ConnectedAccountAdapter
import com.ralritec.app.views.ErrorView
import com.ralritec.app.views.TextViewFixTouchConsume
import com.ralritec.core.models.ConnectedAccount
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Profile
import com.ralritec.core.models.Result
import com.ralritec.core.models.User
import com.ralritec.core.models.profile.OverviewSection
import java.util.Random

class ProfileAboutFragment : AppFragment() {

    /**
     * Scoped to the parent fragment's ViewModelStore so the parent and this fragment see the same
     * overview state; requireParentFragment throws if this fragment is not nested in another
     * fragment.
     */
    private val overviewViewModel by createViewModelLazy(ProfileOverviewViewModel::class, { requireParentFragment().viewModelStore })
    /**
     * Scoped to this fragment and built by a factory from the overview model's userId, so
     * resolving it also resolves overviewViewModel first.
     */
    private val aboutViewModel by createViewModelLazy(ProfileBioViewModel::class, { viewModelStore }, {
        ProfileBioViewModel.Factory(overviewViewModel.userId)
    })

    /**
     * All view fields are assigned in onCreateView; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bioLayout: View
    private lateinit var bioTextView: TextView
    private lateinit var bioEditImageButton: ImageButton
    private lateinit var connectedAccountsLayout: View
    private lateinit var connectedAccountsRecyclerView: RecyclerView
    private lateinit var connectionsAdapter: ConnectedAccountAdapter
    private lateinit var connectLinkedinButton: View
    private lateinit var connectGithubButton: View
    private lateinit var connectStackOverflowButton: View
    private lateinit var manageAccountsButton: ImageButton

    private lateinit var moderatorStatusTextView: TextView
    private lateinit var proStatusTextView: TextView
    private lateinit var statusProgressBar: ProgressBar
    private lateinit var currentStatusTextView: TextView
    private lateinit var nextStatusTextView: TextView
    private lateinit var statusDescriptionTextView: TextView
    private lateinit var leaderboardButton: Button

    private lateinit var toLevelTextView: TextView
    private lateinit var levelTextView: TextView
    private lateinit var currentXpTextView: TextView
    private lateinit var toLevelProgressBar: ProgressBar

    private lateinit var content: View
    private lateinit var placeholder: View
    private lateinit var errorView: ErrorView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_profile_overview_about, container, false)

        bioLayout = rootView.findViewById(R.id.bio_layout)
        bioTextView = rootView.findViewById(R.id.bio_text_view)
        // Without this movement method, links produced by TextFormatter in the bio would be
        // displayed but not respond to taps.
        bioTextView.movementMethod = TextViewFixTouchConsume.LinkTouchMovementMethod.getInstance()

        bioEditImageButton = rootView.findViewById(R.id.edit_bio_image_button)
        bioEditImageButton.setOnClickListener {
            openEditBio()
        }

        connectedAccountsLayout = rootView.findViewById(R.id.connected_accounts_layout)
        connectedAccountsRecyclerView = rootView.findViewById(R.id.connected_accounts_recycler_view)
        // An entry whose isVisible is false always opens the account management screen. A visible
        // entry with connectionId 0 starts connecting its service, and any other visible entry
        // opens that account's profile URL.
        connectionsAdapter =
                ConnectedAccountAdapter(clickListener = {
                    if (it.isVisible) {
                        if (it.connectionId == 0) {
                            startAccountConnection(it.service)
                        } else {
                            openProfileUrl(it)
                        }
                    } else {
                        openConnectedAccounts()
                    }
                })
        connectedAccountsRecyclerView.adapter = connectionsAdapter

        // The service names passed here are compared with ConnectedAccount.service in
        // bindConnectedAccounts and in startAccountConnection, so the spellings must match
        // exactly.
        connectLinkedinButton = rootView.findViewById(R.id.connect_linkedin_container)
        connectLinkedinButton.setOnClickListener { startAccountConnection("LinkedIn") }

        connectGithubButton = rootView.findViewById(R.id.connect_github_container)
        connectGithubButton.setOnClickListener { startAccountConnection("GitHub") }

        connectStackOverflowButton = rootView.findViewById(R.id.connect_stack_container)
        connectStackOverflowButton.setOnClickListener { startAccountConnection("StackOverflow") }

        manageAccountsButton = rootView.findViewById(R.id.manage_accounts_button)
        manageAccountsButton.setOnClickListener {
            openConnectedAccounts()
        }

        moderatorStatusTextView = rootView.findViewById(R.id.moderator_status)

        // compoundDrawables returns left, top, right, bottom; index 0 assumes the layout gives
        // this text view a left drawable, which is tinted with the theme's colored text color.
        moderatorStatusTextView.compoundDrawables[0].setColorFilter(
            ColorUtils.resolveThemeColor(requireContext(), R.attr.textColorPrimaryColored),
            PorterDuff.Mode.SRC_ATOP
        )

        proStatusTextView = rootView.findViewById(R.id.pro_status)
        proStatusTextView.compoundDrawables[0].setColorFilter(
            ColorUtils.resolveThemeColor(
                requireContext(),
                R.attr.textColorPrimaryColored
            ), PorterDuff.Mode.SRC_ATOP
        )
        proStatusTextView.setOnClickListener { openPremiumPage() }

        statusProgressBar = rootView.findViewById(R.id.next_status_progress)
        ThemeUtils.tintProgressBar(statusProgressBar)

        currentStatusTextView = rootView.findViewById(R.id.current_status_text)
        nextStatusTextView = rootView.findViewById(R.id.next_status_text)
        statusDescriptionTextView = rootView.findViewById(R.id.next_status_description)

        leaderboardButton = rootView.findViewById(R.id.leaderboard_button)
        // This drawable is tinted with SRC_IN, while the moderator and pro icons above use
        // SRC_ATOP.
        leaderboardButton.compoundDrawables[0].setColorFilter(
            ColorUtils.resolveThemeColor(requireContext(), R.attr.textColorPrimaryColored),
            PorterDuff.Mode.SRC_IN
        )

        leaderboardButton.setOnClickListener {
            openLeaderboard()
        }

        toLevelTextView = rootView.findViewById(R.id.overview_xp_chart_to_level_text_view)
        levelTextView = rootView.findViewById(R.id.overview_xp_chart_level_text_view)
        currentXpTextView = rootView.findViewById(R.id.overview_xp_chart_current_xp_tet_view)
        toLevelProgressBar = rootView.findViewById(R.id.overview_xp_chart_to_level_progress_bar)

        content = rootView.findViewById(R.id.content)
        placeholder = rootView.findViewById(R.id.placeholder)
        errorView = rootView.findViewById(R.id.error_view)
        // Retrying does not touch the views directly; the reload publishes a new value to
        // lastOverviewResult, and the observer below redraws the screen.
        errorView.setErrorAction {
            overviewViewModel.loadOverview(updateLast = true, updateCached = false)
        }

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Observing with viewLifecycleOwner detaches the observer when the view is destroyed, so
        // the lateinit views are never touched after that.
        overviewViewModel.lastOverviewResult.observe(viewLifecycleOwner, Observer { result ->
            when (result) {
                is Result.Success -> {
                    content.visibility = View.VISIBLE
                    placeholder.visibility = View.GONE
                    errorView.visibility = View.GONE

                    // Assumes a Success always carries data; a null here throws.
                    val response = result.data!!
                    bindBio(response.userDetails.bio)
                    bindConnectedAccounts(response.userDetails.connectedAccounts)
                    // Profile is read once at this moment; if its LiveData has no value yet, the
                    // status, rank and XP views stay unbound for this result.
                    overviewViewModel.profile.value?.let { bindProfile(it) }

                    // The section is marked shown on success and on error, but not while loading.
                    overviewViewModel.markSectionShown(OverviewSection.ABOUT)
                }
                is Result.Error -> {
                    content.visibility = View.GONE
                    placeholder.visibility = View.GONE
                    errorView.visibility = View.VISIBLE

                    // exhaustive makes this when an expression, so a new NetworkError subtype
                    // fails to compile instead of being silently ignored.
                    when (result.error) {
                        is NetworkError.Undefined -> errorView.showUnknownError()
                        is NetworkError.Offline -> errorView.showNoConnection()
                    }.exhaustive

                    overviewViewModel.markSectionShown(OverviewSection.ABOUT)
                }
                is Result.Loading -> {
                    content.visibility = View.GONE
                    placeholder.visibility = View.VISIBLE
                    errorView.visibility = View.GONE
                }
            }.exhaustive
        })

        // Bio edits arrive here independently of the overview result, so whichever of the two
        // observers emits last decides the displayed bio.
        aboutViewModel.bio.observe(viewLifecycleOwner, Observer {
            bindBio(it)
        })
    }

    @Suppress("DEPRECATION")
    private fun openPremiumPage() {
        // The flag and key tell the subscription page that it was opened from the profile summary.
        val bundle = BundleBuilder()
        bundle.putBoolean("is_ad", true)
        bundle.putString("ad_key", "profile-summary")
        navigateToPageWithBundle(ChooseSubscriptionFragment::class.java, bundle.bundle)
    }

    private fun startAccountConnection(connectionType: String) {
        // LinkedIn is connected through a URL, other services through a web view
        if (connectionType != "LinkedIn") {
            // The service name travels in the bundle under "extraConnectionType".
            navigateToPageWithBundle(
                WebViewConnectAccountFragment::class.java,
                bundleOf("extraConnectionType" to connectionType)
            )
        } else {
            navigateToDestination(UrlConnectAccountFragment.newInstance(connectionType))
        }
    }

    private fun openEditBio() {
        navigateToPage(EditBioFragment::class.java)
    }

    private fun openConnectedAccounts() {
        navigateToPage(ConnectedAccountsFragment::class.java)
    }

    private fun openLeaderboard() {
        // Builds the analytics event name, for example "open_leaderboard_own_skills" on one's own
        // profile and "open_leaderboard_skills" otherwise.
        var event = "open_leaderboard_"
        if (overviewViewModel.isOwnProfile) {
            event += "own_"
        }
        event += "skills"
        app.eventsLogger.logEvent(event)

        // The current profile value is passed as is, and it may still be null here.
        navigateToDestination(BadgeUtils.buildRankRequest(overviewViewModel.profile.value))
    }

    private fun randomBioHint(): String {
        val hints = resources.getStringArray(R.array.overview_bio_hints_array)
        // A new Random is created on each call, so every rebind of an empty bio can show a
        // different hint; nextInt throws if the string array is empty.
        return hints[Random().nextInt(hints.size)]
    }

    private fun bindBio(bio: String?) {
        val isOwnProfile = overviewViewModel.isOwnProfile
        // For example, another user with an empty bio hides the whole section. One's own empty bio
        // shows an italic hint with the edit button.
        val showBioLayout = isOwnProfile || !bio.isNullOrEmpty()

        bioLayout.visibility = if (showBioLayout) View.VISIBLE else View.GONE

        if (showBioLayout) {
            bioEditImageButton.visibility = if (isOwnProfile) View.VISIBLE else View.GONE
            if (bio.isNullOrEmpty()) {
                // ITALIC is applied on top of the current typeface, while the non-empty branch
                // passes null to reset to a plain NORMAL face, undoing the hint styling.
                bioTextView.setTypeface(bioTextView.typeface, Typeface.ITALIC)
                bioTextView.text = randomBioHint()
            } else {
                bioTextView.setTypeface(null, Typeface.NORMAL)
                bioTextView.text = TextFormatter.format(requireContext(), bio)
            }
        }
    }

    private fun bindConnectedAccounts(connectedAccounts: List<ConnectedAccount>) {
        val isOwnProfile = overviewViewModel.isOwnProfile
        // Accounts are shown only on one's own profile, yet the list is still submitted to the
        // adapter for other users.
        connectedAccountsLayout.visibility = if (isOwnProfile) View.VISIBLE else View.GONE

        if (isOwnProfile) {
            // A connect button appears only when at least one account exists and none is for that
            // service. With accounts [GitHub], LinkedIn and StackOverflow show and GitHub hides;
            // with an empty list all three hide because placeholder rows appear instead.
            connectLinkedinButton.visibility =
                if (connectedAccounts.isNotEmpty() && connectedAccounts.none { it.service == "LinkedIn" })
                    View.VISIBLE
                else View.GONE
            connectGithubButton.visibility =
                if (connectedAccounts.isNotEmpty() && connectedAccounts.none { it.service == "GitHub" })
                    View.VISIBLE
                else View.GONE
            connectStackOverflowButton.visibility =
                if (connectedAccounts.isNotEmpty() && connectedAccounts.none { it.service == "StackOverflow" })
                    View.VISIBLE
                else View.GONE

            // With no accounts, three generated entries are laid out horizontally in place of the
            // buttons; otherwise the real accounts are listed vertically.
            if (connectedAccounts.isEmpty()) {
                val list = listOf(
                    ConnectedAccount.generateEmptyAccount("LinkedIn"),
                    ConnectedAccount.generateEmptyAccount("GitHub"),
                    ConnectedAccount.generateEmptyAccount("StackOverflow")
                )
                // A new layout manager is set on every bind, because the orientation depends on
                // whether the list is empty.
                connectedAccountsRecyclerView.layoutManager =
                    LinearLayoutManager(
                        requireContext(),
                        LinearLayoutManager.HORIZONTAL,
                        false
                    )
                connectionsAdapter.submitList(list)
            } else {
                connectedAccountsRecyclerView.layoutManager =
                    LinearLayoutManager(
                        requireContext(),
                        LinearLayoutManager.VERTICAL,
                        false
                    )
                connectionsAdapter.submitList(connectedAccounts)
            }
        } else {
            connectionsAdapter.submitList(connectedAccounts)
        }
    }

    private fun bindProfile(profile: Profile) {
        BadgeUtils.bindLevelProgress(
            profile,
            statusProgressBar,
            currentStatusTextView,
            nextStatusTextView,
            statusDescriptionTextView
        )

        // The badge is parsed from the profile's badge value and may be null, which hides both
        // moderator and pro status.
        val badge = BadgeUtils.parseBadge(profile.badge)

        // Moderator status requires access level 2. Level 8 is checked before level 4, so a badge
        // passing both shows the platinum text.
        val isModerator = badge != null && User.hasAccessLevel(badge.accessFlags, 2)
        moderatorStatusTextView.visibility = if (isModerator) View.VISIBLE else View.GONE
        if (isModerator) {
            moderatorStatusTextView.setText(
                when {
                    User.hasAccessLevel(badge!!.accessFlags, 8) ->
                        R.string.profile_skills_platinum_mod
                    User.hasAccessLevel(badge.accessFlags, 4) ->
                        R.string.profile_skills_gold_mod
                    else ->
                        R.string.profile_skills_mod
                }
            )
        }

        proStatusTextView.visibility = if (badge != null && badge.isPro) View.VISIBLE else View.GONE
        // Pro status is tappable only while the signed-in user has no active pro, in which case a
        // tap opens the subscription page.
        proStatusTextView.isClickable = !App.getInstance().userManager.isProActive

        leaderboardButton.text = BadgeUtils.getRankText(requireContext(), profile)

        val currentLevel = profile.level
        levelTextView.text = getString(R.string.overview_xp_chart_level_format, currentLevel)
        // The bar's maximum is the maxXp of the current level as returned by adManager.getLevel.
        toLevelProgressBar.max = App.getInstance().adManager.getLevel(currentLevel).maxXp
        // Progress is XP above the previous level's maxXp, or raw XP at level 1 or below. Example:
        // level 3 with xp 150, level 2 maxXp 100 and level 3 maxXp 300 gives progress 50 on a bar
        // of max 300, and the text reports 150 XP to level 4.
        val levelMinXp = if (currentLevel <= 1) {
            profile.xp
        } else {
            (profile.xp - App.getInstance().adManager.getLevel(currentLevel - 1).maxXp)
        }
        toLevelProgressBar.progress = levelMinXp
        toLevelTextView.text =
            getString(
                R.string.overview_xp_chart_level_to_format,
                App.getInstance().adManager.getLevel(currentLevel).maxXp - profile.xp,
                currentLevel + 1
            )
        // Negative XP is shown as zero
        currentXpTextView.text =
            getString(R.string.overview_xp_chart_current_xp_format, if (profile.xp < 0) 0 else profile.xp)
    }

    /**
     * Opens the account's profile URL in whatever app handles ACTION_VIEW; startActivity throws
     * ActivityNotFoundException if no app can.
     */
    private fun openProfileUrl(connectedAccount: ConnectedAccount) {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(connectedAccount.profileUrl)
            )
        )
    }
}
