/*
 * Hosts a coding-challenge screen as three pager tabs: a task page at index 0, a code editor at 1
 * and a result page at 2. The child pages report back through the listener interfaces this class
 * implements, and it answers by switching tabs or passing data along. When the problem loads, the
 * task page triggers `onProblemLoaded`. Asking to solve then opens the code tab, or a language
 * picker if no language is set yet. Running the code moves to the result tab, which reads the code
 * through `getBuildCode`. A solved problem is broadcast on the EventBus. Tab switches are held
 * back until both a problem and a language exist.
 */
package com.ralritec.app.ui.judge

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import app.bundle.BundleBuilder
import com.ralritec.R
import com.ralritec.app.ui.base.AppFragment
import com.ralritec.app.ui.base.BaseActivity
import com.ralritec.app.ui.base.TabFragment
import com.ralritec.app.ui.common.dialog.CodeLanguageAdapter
import com.ralritec.app.ui.common.dialog.PickerDialog
import com.ralritec.app.ui.common.dialog.ReportDialog
import com.ralritec.app.ui.common.dialog.ShareUtils
import com.ralritec.app.ui.judge.data.BuildCode
import com.ralritec.app.ui.judge.data.Problem
import com.ralritec.app.ui.judge.data.ProblemSolvedEvent
import com.ralritec.app.ui.premium.ChooseSubscriptionFragment
import org.greenrobot.eventbus.EventBus

class JudgeTabFragment : TabFragment(), JudgeTaskFragment.OnTaskSolveClickListener, JudgeTaskFragment.OnLanguageSelectedListener, JudgeCodeFragment.OnRunClickListener, JudgeResultFragment.CodeProvider, JudgeTaskFragment.OnProblemLoadedListener, JudgeResultFragment.OnProblemSolvedListener {

    /**
     * These indices match the order in which `onCreate` adds the pages, so reordering the pages
     * there means changing these getters too.
     */
    private val codeFragment: JudgeCodeFragment? get() = getFragmentAt(1) as JudgeCodeFragment?
    private val resultFragment: JudgeResultFragment? get() = getFragmentAt(2) as JudgeResultFragment?
    private val taskFragment: JudgeTaskFragment? get() = getFragmentAt(0) as JudgeTaskFragment?

    private var currentTab = 0
    /**
     * The tab that was current before the last accepted switch; back navigation from the result
     * tab returns here.
     */
    private var previousTab = 0
    /**
     * Read from the arguments and passed on to the task page.
     */
    private var forModule = false
    private var problemLoaded = false
    /**
     * This comes from the arguments, but `shouldShowProPopup` also requires a non-Pro user and a
     * loaded problem.
     */
    private var showProPopup = false

    private fun showCodeOrPickLanguage() {
        val codeFragment = codeFragment
        // A null code fragment counts the same as having no language, so the picker is offered.
        if (codeFragment?.hasLanguage() != true) {
            showLanguagePicker()
        } else {
            selectTab(1)
        }
    }

    private fun showLanguagePicker() {
        val taskFragment = taskFragment
        // The picker needs the loaded problem's language list; without one it silently does
        // nothing.
        val problem = taskFragment?.getProblem() ?: return
        val languages = problem.languages ?: return
        val allCodes = resources.getStringArray(R.array.judge_code_languages)
        // This keeps the full array's order, not the problem's. For example, with a full array [x,
        // y, z] and a problem list [z, x], it yields [x, z], and the sort below turns that into
        // [z, x].
        val openCodes = allCodes
            .filter {
                languages.contains(it)
            }
        // Names and colors are parallel to the full language array, so filter by its codes
        val codeNames = resources.getStringArray(R.array.judge_code_language_names)
            .filterIndexed { index, _ ->
                languages.contains(allCodes[index])
            }
        val codeColors = resources.getStringArray(R.array.judge_code_language_colors)
            .filterIndexed { index, _ ->
                languages.contains(allCodes[index])
            }
        // Codes, names and colors are each sorted by the position of their code in the problem's
        // list, so index i refers to the same language in all three arrays.
        val orderedLanguageCodes = openCodes.sortedWith(LanguageOrderComparator(languages))
            .toTypedArray()
        // The color comparator finds a color's code through `indexOf` in `codeColors`, so two
        // languages sharing a color string both map to the first one's code.
        val orderedLanguageColors = codeColors.sortedWith(LanguageColorComparator(codeColors, languages, openCodes))
            .toTypedArray()
        val orderedLanguageNames = codeNames.sortedWith(LanguageNameComparator(codeNames, languages, openCodes))
            .toTypedArray()

        val dialog = PickerDialog.newBuilder(context)
            .setTitle(R.string.playground_choose_language_title)
            .setAdapter(CodeLanguageAdapter(orderedLanguageNames, orderedLanguageCodes, orderedLanguageColors))
            .setSingleChoice()
            .setItems(R.array.judge_code_language_names)
            .setListener { _, item ->
                val selectedLanguage = orderedLanguageCodes[item]
                // Uses the ordered codes, so the clicked row index maps to the language whose name
                // and color were shown in that row.
                codeFragment?.setLanguage2(selectedLanguage)
                selectTab(1)
                app.eventsLogger.logEvent("judge selected language: $selectedLanguage")
            }
            .create()
        dialog!!.showDialog(childFragmentManager)
    }

    override fun onTabChanged(i: Int) {
        super.onTabChanged(i)
        val codeFragment = codeFragment
        val taskFragment = taskFragment
        // Until both child pages exist, tab changes are only passed to the superclass and
        // `currentTab` is not updated.
        if (codeFragment == null || taskFragment == null) return
        if (!shouldShowProPopup()) {
            // Leaving the task tab needs a loaded problem and a chosen language. Otherwise the
            // pager is forced back, and the picker opens if the problem is ready. This check is
            // skipped while the Pro suggestion is active.
            if ((i == 1 || i == 2) && (!codeFragment.hasLanguage() || !taskFragment.hasLoadedProblem())) {
                selectTab(currentTab)
                if (taskFragment.hasLoadedProblem()) {
                    showLanguagePicker()
                }
                return
            }
        }
        // Only a real change updates `previousTab`, so repeated callbacks for the same tab don't
        // erase the earlier tab.
        if (currentTab != currentItemIndex) {
            previousTab = currentTab
            currentTab = currentItemIndex
        }
    }

    override fun isTransparent(): Boolean {
        val codeFragment = codeFragment
        return codeFragment?.isTransparent() ?: false
    }

    /**
     * Sets `problemLoaded`, which `shouldShowProPopup` needs, before the code and result pages are
     * told to update.
     */
    override fun onProblemLoaded(problem: Problem) {
        problemLoaded = true
        setTitle(problem.title)
        val languages = problem.languages
        if (languages != null) {
            codeFragment?.setLanguages(languages)
        }
        codeFragment?.attachProLayout()
        resultFragment?.showInParentTab()
    }

    override fun onTaskSolveClicked() {
        showCodeOrPickLanguage()
    }

    override fun getBuildCode(): BuildCode? {
        val currentCode = codeFragment?.currentCode ?: return null
        // A null code becomes an empty string, wrapped as the single source entry of the build.
        return BuildCode(currentCode.problemId, currentCode.language, listOf(currentCode.code ?: ""))
    }

    /**
     * Other screens learn of the solve through the EventBus. The task page then marks the
     * language, and the editor's code is reset.
     */
    override fun onProblemSolved(problemId: Int, language: String) {
        EventBus.getDefault().post(ProblemSolvedEvent(problemId, language))
        taskFragment?.selectLanguage(language)
        codeFragment?.resetCode()
    }

    /**
     * Has an effect only when `shouldShowProPopup` is true. With `reSize` true the suggestion
     * fills the view: solid background, larger icon and guideline at 0. Otherwise it uses a
     * gradient and a smaller icon, and the guideline sits at 30% of the height.
     */
    fun setupProSuggestion(view: View, reSize: Boolean) {
        if (!shouldShowProPopup()) return
        val proLayout = view.findViewById<ConstraintLayout>(R.id.judge_pro_layout)
        val iconImageView = view.findViewById<ImageView>(R.id.icon_image_view)
        val guideLine = view.findViewById<Guideline>(R.id.guideline)
        val backgroundView = view.findViewById<View>(R.id.background_view)
        val layoutParams = guideLine.layoutParams as ConstraintLayout.LayoutParams
        proLayout.visibility = View.VISIBLE
        if (reSize) {
            backgroundView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.app_background_color))
            iconImageView.layoutParams.height = resources.getDimension(R.dimen.judge_full_screen_pro_view_image_size).toInt()
            iconImageView.layoutParams.width = resources.getDimension(R.dimen.judge_full_screen_pro_view_image_size).toInt()
            layoutParams.guidePercent = 0.0f
        } else {
            backgroundView.background = ContextCompat.getDrawable(requireContext(), R.drawable.white_to_transparent_gradient)
            iconImageView.layoutParams.height = resources.getDimension(R.dimen.judge_pro_view_image_size).toInt()
            iconImageView.layoutParams.width = resources.getDimension(R.dimen.judge_pro_view_image_size).toInt()
            layoutParams.guidePercent = 0.3f
        }
        guideLine.layoutParams = layoutParams
        view.findViewById<View>(R.id.pro_button).setOnClickListener {
            app.analyticsTracker.trackAction("module-finish-code-coach-getpro")
            navigateToPageWithBundle(ChooseSubscriptionFragment::class.java, ChooseSubscriptionFragment.buildArgs(true, "coach-finishmodule"))
        }

        view.findViewById<View>(R.id.cancel_action_text_view).setOnClickListener {
            app.analyticsTracker.trackAction("module-finish-code-coach-notnow")
            // Declining clears the back stack rather than just closing the suggestion.
            clearBackStack()
        }
    }

    /**
     * All three conditions must hold, so the suggestion never appears before the problem has
     * loaded or for an active Pro user.
     */
    fun shouldShowProPopup() = showProPopup && !app.userManager.isProActive() && problemLoaded

    override fun onBackPressed(): Boolean {
        // From the result tab, return to the tab the user came from. If that was the result tab
        // itself, it falls through to the checks below.
        if (currentItemIndex == 2 && previousTab != currentItemIndex) {
            selectTab(previousTab)
            return true
        }
        // The code tab always goes back to the task tab.
        if (currentItemIndex == 1) {
            selectTab(0)
            return true
        }
        return super.onBackPressed()
    }

    override fun setVisibilityCallback(callback: AppFragment.VisibilityCallback?) {
        codeFragment?.setVisibilityCallback(callback)
    }

    override fun onLanguageSelected(language: String) {
        codeFragment?.setLanguage2(language)
        selectTab(1)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments must be present, and `!!` throws if they are missing. `task_id` is passed
        // to both the task page and the code page.
        setTitle(arguments!!.getString("task_name"))
        forModule = arguments!!.getBoolean("for_module")
        showProPopup = arguments!!.getBoolean("show_pro_popup")
        // Pages are added only on first creation, so recreating the fragment with a saved state
        // does not add them a second time.
        if (savedInstanceState == null) {
            pagerAdapter.addPageAtWithArgs(R.string.judge_tab_task, JudgeTaskFragment::class.java, BundleBuilder().putInt("task_id", arguments!!.getInt("task_id")).putBoolean("for_module", forModule).bundle)
            pagerAdapter.addPageAtWithArgs(R.string.judge_tab_code, JudgeCodeFragment::class.java, BundleBuilder().putInt("task_id", arguments!!.getInt("task_id")).bundle)
            pagerAdapter.addPageAt(R.string.judge_tab_result, JudgeResultFragment::class.java)
        }
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_judge_tab, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_judge_tab, container, false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // While the suggestion is showing, menu actions are ignored and the superclass is not
        // called.
        if (shouldShowProPopup()) return false
        val taskFragment = taskFragment
        when {
            item.itemId == R.id.action_share && taskFragment != null && taskFragment.hasLoadedProblem() -> {
                val url = "https://www.codeapp.example/coach/${taskFragment.getProblem().id}?ref=app"
                val sharedText = getString(R.string.playground_code_share_text, url)
                ShareUtils.shareText(null, sharedText)
            }
            item.itemId == R.id.action_report && taskFragment != null && taskFragment.hasLoadedProblem() -> {
                // Report and share both need a loaded problem, because `getProblem` supplies the
                // id.
                ReportDialog.showReportDialog(activity as BaseActivity, taskFragment.getProblem().id, 12)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.findItem(R.id.action_report)?.apply {
            // The report action stays disabled until the task page has a loaded problem.
            isEnabled = taskFragment?.hasLoadedProblem() ?: false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With three pages, a limit of 2 keeps every page retained whichever tab is shown, so all
        // three child fragments stay created.
        viewPager.offscreenPageLimit = 2
    }

    override fun onRunRequested() {
        selectTab(2)
    }

    override fun setToolbarVisible(visible: Boolean) {
        super.setToolbarVisible(visible)
        // The tab strip is hidden and shown together with the toolbar.
        tabLayout.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun shouldShowToolbar() = false

    // Orders language codes by their position in the problem's language list
    class LanguageOrderComparator<T>(private val languages: List<String>) : Comparator<T> {
        /**
         * A code missing from `languages` has index -1 and sorts before all listed codes.
         */
        override fun compare(a: T, b: T): Int = languages.indexOf(a as String).compareTo(languages.indexOf(b as String))
    }

    // Orders names by the position of their matching code in the problem's language list
    class LanguageNameComparator<T>(private val names: List<String>, private val languages: List<String>, private val codes: List<String>) : Comparator<T> {
        /**
         * Maps each name to its code by position in `names` and `codes`, then compares the codes'
         * positions in `languages`. Duplicate names resolve to the first match.
         */
        override fun compare(a: T, b: T): Int = languages.indexOf(codes[names.indexOf(a as String)]).compareTo(languages.indexOf(codes[names.indexOf(b as String)]))
    }

    // Orders colors by the position of their matching code in the problem's language list
    class LanguageColorComparator<T>(private val colors: List<String>, private val languages: List<String>, private val codes: List<String>) : Comparator<T> {
        /**
         * Works like the name comparator but looks up colors, so equal color strings map to the
         * same code.
         */
        override fun compare(a: T, b: T): Int = languages.indexOf(codes[colors.indexOf(a as String)]).compareTo(languages.indexOf(codes[colors.indexOf(b as String)]))
    }
}
