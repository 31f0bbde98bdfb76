/*
 * Shows one judge task: a ProblemViewModel, built from the fragment arguments, loads a Problem,
 * and showState turns each result into the loading, content, error or subscription-required view.
 * The description is rendered by a ContentViewLayoutBuilder into textContainer. The parent
 * fragment learns about solve clicks, language picks and loaded problems through three optional
 * listener interfaces, which are captured in onAttach. The call order matters: onCreate makes the
 * builder and the fallback fontSize, onCreateView binds the views, and onActivityCreated starts
 * observing. showState needs all three to have run.
 */
package com.ralritec.app.ui.judge

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralritec.R
import com.ralritec.app.ui.base.AppFragment
import com.ralritec.app.ui.common.dialog.TextSizeDialog
import com.ralritec.app.ui.judge.data.Problem
import com.ralritec.app.ui.learn.CourseLessonTabFragment
import com.ralritec.app.ui.premium.ChooseSubscriptionFragment
import com.ralritec.app.util.timetracker.TimeTrackerObserver
import com.ralritec.app.views.AvatarDraweeView
import com.ralritec.app.views.loading.LoadingView
import com.ralritec.app.theme.ColorUtils
import com.ralritec.app.content.format.ContentViewLayoutBuilder
import com.ralritec.app.ui.common.navigation.ProfileDestination
import app.bundle.BundleBuilder
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Result

class JudgeTaskFragment : AppFragment(), TextSizeDialog.TextSizeListener {

    /**
     * The factory reads "task_id" and "for_module" from the arguments. arguments!! throws if the
     * fragment was created without a Bundle.
     */
    private val viewModelDelegate by viewModels<ProblemViewModel> {
        ProblemViewModel.ProblemViewModelFactory(
            arguments!!.getInt("task_id"),
            arguments!!.getBoolean("for_module"),
        )
    }

    // Языки
    private val languageAdapter = LanguageAdapter()
    private lateinit var languageBadgesContainer: RecyclerView

    // Блок заголовка-карточки автора
    private lateinit var userLayout: ViewGroup
    private lateinit var avatarView: AvatarDraweeView
    private lateinit var userNameView: TextView
    private lateinit var postDate: TextView

    /**
     * This is the fallback text size in sp, taken from the second entry of the lesson size array
     * in onCreate. It is used whenever the stored setting is 0.
     */
    private var fontSize = 0f

    private lateinit var loadingView: LoadingView
    private lateinit var scrollView: ScrollView
    private lateinit var textContainer: ViewGroup
    private lateinit var solveButton: Button
    private lateinit var proLayout: View

    /**
     * All three listeners stay null unless the parent fragment implements the matching interface,
     * so their calls are skipped through the safe call.
     */
    private var solveListener: OnTaskSolveClickListener? = null
    private var languageListener: OnLanguageSelectedListener? = null
    private var problemListener: OnProblemLoadedListener? = null
    private lateinit var contentViewLayoutBuilder: ContentViewLayoutBuilder

    interface OnTaskSolveClickListener {
        fun onTaskSolveClicked()
    }

    interface OnLanguageSelectedListener {
        fun onLanguageSelected(language: String)
    }

    interface OnProblemLoadedListener {
        fun onProblemLoaded(problem: Problem)
    }

    /**
     * loadProblem runs only while hasProblem is false, so a recreated view subscribes to the
     * existing results instead of starting another load. Observing with viewLifecycleOwner ties
     * the observer to the current view, so each new view adds its own.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (!viewModelDelegate.hasProblem()) {
            viewModelDelegate.loadProblem()
        }
        viewModelDelegate.getResults().observe(viewLifecycleOwner) { showState(it) }
    }

    /**
     * Loading sets loading mode 1, Success sets mode 0, a 403 Undefined error sets mode 0 and
     * shows proLayout, and every other error sets mode 2.
     */
    private fun showState(result: Result<Problem, NetworkError>) {
        when (result) {
            is Result.Loading -> loadingView.setMode(1)
            is Result.Success -> {
                // data!! throws if a Success result carries null data.
                val problem = result.data!!
                setTitle(problem.title)
                loadingView.setMode(0)
                // The reward XP line is set as the query only while hasSolvedLanguages is false.
                if (!viewModelDelegate.hasSolvedLanguages()) {
                    contentViewLayoutBuilder.setQuery(
                        getString(
                            R.string.judge_reward_xp,
                            problem.rewardXp
                        )
                    )
                }
                contentViewLayoutBuilder.content = problem.description
                // The old content is cleared before adding the new build, so repeated Success
                // emissions replace the text instead of stacking it.
                textContainer.removeAllViews()
                textContainer.addView(contentViewLayoutBuilder.build())
                // The font size is applied after build so that the freshly built content gets the
                // stored or fallback size.
                applyFontSizeFromSettings()
                solveButton.visibility = View.VISIBLE
                languageAdapter.setProblem(problem)
                problemListener?.onProblemLoaded(problem)
                (parentFragment as JudgeTabFragment).setupProSuggestion(requireView(), false)
            }
            is Result.Error -> {
                val error = result.error
                when {
                    // A 403 from the Undefined error shows the upgrade layout instead of the
                    // retryable error state.
                    error is NetworkError.Undefined && error.code == 403 -> {
                        loadingView.setMode(0)
                        proLayout.visibility = View.VISIBLE
                    }
                    else -> loadingView.setMode(2)
                }
            }
        }
    }

    // Открытие профиля пользователя (автора)
    private fun openAuthorProfile() {
        app.eventsLogger.logEvent("judge_open_author_profile")
        val destination = ProfileDestination.create().apply {
            // getProblem is read at click time, so the author comes from the problem that is
            // currently loaded. userLayout is passed as the shared view for the transition.
            withUser(viewModelDelegate.getProblem().author)
            withSharedView(userLayout)
        }

        navigateToDestination(destination)
    }


    private fun notifySolve() {
        solveListener?.onTaskSolveClicked()
    }

    private fun applyFontSizeFromSettings() {
        val value = app.settings.textSize
        // For example, a stored size of 0 falls back to fontSize, the second array entry. A stored
        // 18 is applied as 18.
        if (value == 0) {
            applyTextSize(fontSize.toInt())
        } else {
            applyTextSize(value)
        }
    }

    private fun notifyLanguageChanged(language: String) {
        languageListener?.onLanguageSelected(language)
    }

    fun selectLanguage(language: String) {
        languageAdapter.selectLanguage(language)
    }

    fun getProblem(): Problem = viewModelDelegate.getProblem()

    fun hasLoadedProblem(): Boolean = viewModelDelegate.hasProblem()

    fun applyTextSize(textSizeSp: Int) {
        // The resource is a percentage turned into a factor, and the product is truncated by
        // toInt. For example, 90 percent of 18 sp gives 16.2, which is applied as 16 sp.
        val average = resources.getInteger(R.integer.quiz_font_scale_percent) / 100.0f
        val baseSize = (textSizeSp * average).toInt()
        contentViewLayoutBuilder.applyTextSize(TypedValue.COMPLEX_UNIT_SP, baseSize)
    }

    override fun onTextSizeChanged(sizeSp: Int) {
        // The new size is saved before branching, so both paths persist it. A
        // CourseLessonTabFragment parent handles the update itself and the local text is left
        // untouched.
        app.settings.textSize = sizeSp
        val parent = parentFragment
        if (parent is CourseLessonTabFragment) {
            parent.updateLessonPart(sizeSp)
            return
        }
        applyTextSize(sizeSp)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Each interface is checked separately, so a parent may implement any subset. With no
        // parent, all three listeners stay null.
        if (parentFragment is OnTaskSolveClickListener) {
            solveListener = parentFragment as OnTaskSolveClickListener
        }
        if (parentFragment is OnLanguageSelectedListener) {
            languageListener = parentFragment as OnLanguageSelectedListener
        }
        if (parentFragment is OnProblemLoadedListener) {
            problemListener = parentFragment as OnProblemLoadedListener
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val orientation = newConfig.orientation
        // Only landscape and portrait trigger a rebuild. Any other orientation value returns
        // early.
        if (orientation != Configuration.ORIENTATION_LANDSCAPE &&
            orientation != Configuration.ORIENTATION_PORTRAIT
        ) {
            return
        }
        // Пересоздаём представление фрагмента при смене ориентации
        try {
            // Detaching and then attaching this fragment destroys and recreates its view.
            // fragmentManager!! throws when the fragment is detached, and the catch only prints
            // that failure.
            val transaction = fragmentManager!!.beginTransaction()
            if (Build.VERSION.SDK_INT >= 26) transaction.setReorderingAllowed(false)
            transaction.detach(this).attach(this).commit()
            // commit is asynchronous, so this applies the size to the builder before the new view
            // is built. showState applies it again once content arrives.
            applyFontSizeFromSettings()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The builder is created once per fragment instance and survives view rebuilds.
        // mainActivity!! throws if no activity is available.
        contentViewLayoutBuilder = ContentViewLayoutBuilder(this).apply {
            adsEnabled = false
            setCompact(mainActivity!!.isDarkMode)
            setSpacing(
                ColorUtils.resolveThemeColor(
                    context,
                    R.attr.colorPrimaryLight
                ),
                ColorUtils.resolveThemeColor(
                    context,
                    R.attr.textColorPrimaryInverse
                )
            )
        }
        setHasOptionsMenu(true)
        val sizes = resources.getIntArray(R.array.lesson_font_size_values_sp)
        // The size array must have at least two entries, or this index throws.
        fontSize = sizes[1].toFloat()

        // The observer is attached to the fragment lifecycle rather than the view lifecycle, so it
        // spans the whole fragment life.
        lifecycle.addObserver(TimeTrackerObserver("learn"))

        // Badge clicks go straight to the parent's language listener. This fragment keeps no
        // selected language of its own.
        languageAdapter.setLanguageClickListener { language ->
            notifyLanguageChanged(language)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_judge_task, menu)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_judge_task, container, false).apply {
            scrollView = findViewById(R.id.scroll_view)
            textContainer = findViewById(R.id.text_container)

            // Языки
            languageBadgesContainer = findViewById(R.id.language_badges_container)
            languageBadgesContainer.layoutManager = LinearLayoutManager(
                context,
                LinearLayoutManager.HORIZONTAL,
                false
            )
            languageBadgesContainer.adapter = languageAdapter
            proLayout = findViewById(R.id.get_pro_layout)
            // Opens the subscription page with the "is_ad" and "ad_key" extras.
            findViewById<Button>(R.id.get_pro_button).setOnClickListener {
                navigateToPageWithBundle(
                    ChooseSubscriptionFragment::class.java,
                    BundleBuilder().apply {
                        putBoolean("is_ad", true)
                        putString("ad_key", "coach-item")
                    }.bundle
                )
            }

            // Заголовок задачи
            userLayout = findViewById(R.id.post_user_container)
            userLayout.setOnClickListener { openAuthorProfile() }
            // The author header starts hidden, and nothing in this fragment makes it visible
            // again.
            userLayout.visibility = View.GONE
            userLayout = findViewById(R.id.post_user_container)
            avatarView = findViewById(R.id.post_avatar)
            userNameView = findViewById(R.id.post_user)
            postDate = findViewById(R.id.post_date)
            postDate.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.text_size_info_small)
            )

            loadingView = findViewById(R.id.loading_view)
            loadingView.setErrorRes(R.string.error_unknown_text)
            loadingView.setLoadingRes(R.string.loading)
            // Retry reuses the same ViewModel load, so its results arrive through the observer set
            // up in onActivityCreated.
            loadingView.setOnRetryListener { viewModelDelegate.loadProblem() }

            solveButton = findViewById(R.id.button_solve)
            solveButton.setOnClickListener {
                // Clicks are blocked for 1000 ms, then restored by the posted runnable, so rapid
                // taps produce one solve notification.
                solveButton.isClickable = false
                solveButton.postDelayed({ solveButton.isClickable = true }, 1000)
                notifySolve()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // The builder is destroyed here rather than in onDestroyView because it outlives
        // individual views.
        contentViewLayoutBuilder.destroy()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val parent = parentFragment as JudgeTabFragment
        // While the parent wants the pro popup, every menu item returns false without being
        // handled.
        if (parent.shouldShowProPopup()) return false
        return when (item.itemId) {
            R.id.action_text_size -> {
                val dialog = TextSizeDialog()
                dialog.setSizeOptions(R.array.lesson_font_size_values_sp, R.array.font_size_names)
                // The stored size is preselected, which may be 0 when the user never chose one.
                dialog.setSelectedSize(app.settings.textSize)
                dialog.setListener(this)
                dialog.showDialog(childFragmentManager)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun shouldShowToolbar(): Boolean = false
}
