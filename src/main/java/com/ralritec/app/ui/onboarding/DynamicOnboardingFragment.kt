/*
 * Builds a welcome screen at runtime from the landing config. onCreateView inflates a base layout
 * and creates one TextView or Button per text and button entry, placing each by constraint biases.
 * It then sets font sizes and picks a background image or animation. Later code finds the
 * generated views again by a tag made from each entry's id and text. AuthViewModel results,
 * observed from onActivityCreated, switch the views' visibility and navigate onward after signup.
 * When the onboarding navigator has pages, the first button and the back events go through it
 * instead of starting sign-in directly.
 */
package com.ralritec.app.ui.onboarding

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import com.airbnb.lottie.LottieAnimationView
import com.ralritec.R
import com.ralritec.app.chips.Feature
import com.ralritec.app.ui.auth.LoginFragment
import com.ralritec.app.ui.learn.CourseListFragment
import com.ralritec.app.ui.premium.ChooseSubscriptionFragment
import com.ralritec.app.ui.xapp.XAppFragment
import com.ralritec.core.models.landingconfig.LandingPageViewConfig

class DynamicOnboardingFragment : XAppFragment() {

    /**
     * Read lazily, so the settings are first touched in onCreateView and then reused by every
     * later lookup.
     */
    private val landingConfig by lazy { app.settings.landingConfig }
    private var flowBehavior: OnboardingNavigator = app.onboardingState
    private val viewModel: AuthViewModel by viewModels()

    /**
     * Id 1 with text "Welcome" gives "1Welcome". The tag keeps the original config text even after
     * setLoadingMode replaces the visible text, so lookups keep working.
     */
    private fun buildViewTag(config: LandingPageViewConfig): String {
        return "${config.id}${config.text}"
    }

    /**
     * Subscribes only when the navigator has pages. The observers are bound to viewLifecycleOwner,
     * so they stop when the view is destroyed.
     */
    private fun observeFlowEvents() {
        if (flowBehavior.hasOnboardingPages()) {
            flowBehavior.navigationEvents.observe(viewLifecycleOwner) {
                navigateToPageWithBundle(it.destination, it.bundle)
            }
            flowBehavior.backButtonEvents.observe(viewLifecycleOwner) { shouldExit ->
                if (shouldExit) activity?.finish()
            }
        }
    }

    /**
     * Mode 0 shows every generated view with its config text. Mode 1 hides everything except text
     * id 1, which shows the loading title. Mode 2 hides everything except texts 1 and 2. For
     * example, in mode 1 text id 2 is hidden and its text is restored to config.text. Buttons are
     * visible only in mode 0.
     */
    private fun setLoadingMode(mode: Int) {
        loadingView.setMode(mode)
        for (config in landingConfig.texts) {
            val textView = view?.findViewWithTag<TextView>(buildViewTag(config))
            if (textView != null) {
                textView.isVisible = mode == 0
            }
            if (mode == 1 && config.id == 1) {
                if (textView != null) {
                    textView.isVisible = true
                }
                textView?.text = getString(R.string.landing_page_title_loading)
            } else {
                textView?.text = config.text
            }
            // Re-shows texts 1 and 2 after the first visibility step hid them for every mode other
            // than 0.
            if (mode == 2 && (config.id == 1 || config.id == 2) && textView != null) {
                textView.isVisible = true
            }
        }
        for (config in landingConfig.buttons) {
            val textView = view?.findViewWithTag<TextView>(buildViewTag(config))
            if (textView != null) {
                textView.isVisible = mode == 0
            }
        }
    }

    /**
     * When button is true, entries with underlineStyle 0 become Buttons and all other entries
     * become TextViews, and every view gets a click handler keyed on the config id.
     */
    private fun addTextViews(layout: ConstraintLayout, configs: List<LandingPageViewConfig>, button: Boolean) {
        for (config in configs) {
            val view = if (button && config.underlineStyle == 0) {
                Button(requireContext())
            } else {
                TextView(requireContext())
            }
            // ConstraintSet addresses views by id, so each generated view needs a unique one
            // before its constraints are built.
            view.id = ViewCompat.generateViewId()
            view.layoutParams = ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT)
            view.tag = buildViewTag(config)
            // The view must be added first, because createConstraints clones the layout's current
            // children.
            layout.addView(view)
            view.text = config.text
            view.gravity = Gravity.CENTER
            // A text colour is set only when the string for the current theme is non-blank;
            // otherwise the default text colour stays.
            if (appActivity.isDarkMode && !config.foregroundColorDark.isBlank()) {
                view.setTextColor(Color.parseColor(config.foregroundColorDark))
            } else if (!appActivity.isDarkMode && !config.foregroundColor.isBlank()) {
                view.setTextColor(Color.parseColor(config.foregroundColor))
            }
            if (!config.backgroundColor.isBlank()) {
                view.setBackgroundColor(Color.parseColor(config.backgroundColor))
            }
            // A non-zero radius replaces the plain background with a rounded GradientDrawable that
            // reuses the background colour. Tablets use cornerRadiusIpad.
            if (config.cornerRadius != 0f) {
                val drawable = GradientDrawable()
                if (!config.backgroundColor.isBlank()) {
                    drawable.setColor(Color.parseColor(config.backgroundColor))
                }
                drawable.cornerRadius = if (app.isTabletDevice) config.cornerRadiusIpad else config.cornerRadius
                view.background = drawable
            }
            // Underline style 1 turns the entry into an end-aligned underlined link, padded at the
            // end by 2.5% of the smaller screen side.
            if (config.underlineStyle == 1) {
                view.gravity = Gravity.CENTER_VERTICAL or Gravity.END
                view.paintFlags = view.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                view.isClickable = true
                view.isFocusable = true
                view.setPadding(0, 0, percentOfScreen(0.025f).toInt(), 0)
            }
            // The family is matched by substring only. "Bold" keeps the current typeface in bold.
            // "Regular" aligns the text to the start and pads that side.
            if (config.fontFamily.contains("Bold")) {
                view.setTypeface(view.typeface, Typeface.BOLD)
            } else if (config.fontFamily.contains("Regular")) {
                view.gravity = Gravity.CENTER_VERTICAL or Gravity.START
                view.setPadding(percentOfScreen(0.025f).toInt(), 0, 0, 0)
            }
            // The layout width is 0, which means match constraints. With both sides tied to the
            // parent, the view spans it unless a width fraction is given. A phone width of 0.8 on
            // a 1080 px short side gives 864 px.
            val constraintConstraintSet = createConstraints(view, layout)
            if (app.isTabletDevice && config.widthIpad != 0f) {
                constraintConstraintSet.constrainWidth(view.id, percentOfScreen(config.widthIpad).toInt())
            } else if (!app.isTabletDevice && config.width != 0f) {
                constraintConstraintSet.constrainWidth(view.id, percentOfScreen(config.width).toInt())
            }
            // The biases run from 0 to 1 between opposite parent edges. For example, top 0.5
            // centres the view vertically.
            constraintConstraintSet.setHorizontalBias(view.id, if (app.isTabletDevice) config.leftIpad else config.left)
            constraintConstraintSet.setVerticalBias(view.id, if (app.isTabletDevice) config.topIpad else config.top)
            // Constraints are applied on every iteration, so the next entry's clone already
            // includes this view.
            constraintConstraintSet.applyTo(layout)
            if (button) {
                view.setOnClickListener {
                    // Id 1 advances the navigator, or starts auto sign-in when there are no pages.
                    // Id 2 opens login, with enable_smart_lock set to the inverse of
                    // isHintAllowed. Any other id does nothing.
                    when (config.id) {
                        1 -> {
                            if (flowBehavior.hasOnboardingPages()) {
                                flowBehavior.showNextPage()
                            } else {
                                proceedWithGetStarted()
                            }
                        }
                        2 -> {
                            app.eventsLogger.logEvent("open_login_page")
                            app.analyticsTracker.trackAction("welcomepage_welcome_signin")
                            navigateToPageWithBundle(LoginFragment::class.java, Bundle(1).apply {
                                putBoolean("enable_smart_lock", !isHintAllowed())
                            })
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    private fun createConstraints(view: View, layout: ConstraintLayout): ConstraintSet {
        val constraints = ConstraintSet()
        constraints.clone(layout)
        // These are ConstraintSet side constants: TOP (3), START (6), END (7) and BOTTOM (4), each
        // tied to PARENT_ID (0). The view is therefore pinned on all four sides to the parent and
        // placed by its biases.
        constraints.connect(view.id, 3, 0, 3)
        constraints.connect(view.id, 6, 0, 6)
        constraints.connect(view.id, 7, 0, 7)
        constraints.connect(view.id, 4, 0, 4)
        return constraints
    }

    private fun setupBackgroundImage(view: View) {
        val imageView: ImageView = view.findViewById(R.id.image_view)
        val animationView: LottieAnimationView = view.findViewById(R.id.animation_view)
        val backgroundImage = if (appActivity.isDarkMode) {
            landingConfig.backgroundImageUrlDark
        } else {
            landingConfig.backgroundImageUrl
        }
        // "anim1" plays the Lottie animation and makes the image INVISIBLE. The image keys remove
        // the animation with GONE. Any other value leaves both views as the layout defines them.
        when (backgroundImage) {
            "anim1" -> {
                animationView.visibility = View.VISIBLE
                imageView.visibility = View.INVISIBLE
                animationView.playAnimation()
            }
            "image1" -> {
                animationView.visibility = View.GONE
                imageView.visibility = View.VISIBLE
                imageView.setImageResource(R.drawable.onboard_image_v1)
            }
            "image2" -> {
                animationView.visibility = View.GONE
                imageView.visibility = View.VISIBLE
                imageView.setImageResource(R.drawable.onboard_image_v2)
            }
            else -> {}
        }
    }

    // On tablets, and for sizes below 1, the font size is a fraction of the smaller screen side
    private fun applyFontSize(config: LandingPageViewConfig, view: View?, isIpad: Boolean) {
        val textView = view?.findViewWithTag<TextView>(buildViewTag(config))
        // On a phone, fontSize 18 is used as 18 sp. A phone fontSize of 0.05 on a 1080 px short
        // side becomes 54 px. A tablet always uses fontSizeIpad as a fraction, so 0.04 on a 1536
        // px short side gives 61.44 px.
        if (!isIpad && !(config.fontSize < 1f)) {
            textView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.fontSize)
        } else {
            val fontSize = percentOfScreen(if (isIpad) config.fontSizeIpad else config.fontSize)
            textView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
        }
    }

    /**
     * Must run after addTextViews, because it reaches each view through its tag.
     */
    private fun applyFontSizes(view: View, isIpad: Boolean) {
        for (config in landingConfig.texts) {
            applyFontSize(config, view, isIpad)
        }
        for (config in landingConfig.buttons) {
            applyFontSize(config, view, isIpad)
        }
    }

    /**
     * Runs from onCreate, before any view exists. The outcome arrives later through the view model
     * observers registered in onActivityCreated.
     */
    private fun routeLoggedInUser() {
        if (app.userManager.isLoggedIn) {
            viewModel.startCredentialSignIn()
        }
    }

    /**
     * Used by the first button when the navigator has no pages, and by retry when the user is not
     * logged in.
     */
    private fun proceedWithGetStarted() {
        app.eventsLogger.logEvent("login_unauthenticated")
        app.analyticsTracker.trackAction("welcomepage_welcome_getstarted")
        viewModel.startAutoSignIn()
    }

    // Fraction of the smaller screen side, in pixels
    private fun percentOfScreen(percent: Float): Float {
        val displayMetrics = requireContext().resources.displayMetrics
        // A 1080 x 2340 display gives 1080, so 0.025 yields 27 px.
        val minSize = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels)
        return minSize * percent
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // On signup completion, settings are reset, onboarding ads are enabled and preloaded, and
        // the course list opens. When there is no active subscription and the feature is
        // available, the subscription chooser is then opened as well.
        viewModel.signupCompleted.observe(viewLifecycleOwner) {
            app.resetSettings()
            app.accountManager.setAdActive("onboarding", true)
            app.accountManager.preloadAds("onboarding", 1)
            navigateToPageWithBundle(CourseListFragment::class.java, Bundle().apply {
                putBoolean("select_onboarding_course", true)
            })
            if (!app.purchaseManager.hasActiveSubscription() && app.userSession.isFeatureAvailable(Feature.OnboardingV4)) {
                navigateToPageWithBundle(
                    ChooseSubscriptionFragment::class.java,
                    ChooseSubscriptionFragment.buildArgs(true, "onboarding"))
            }
        }
        // The integer loading state feeds setLoadingMode directly. loadingView must already be
        // assigned, which onCreateView does before this runs.
        viewModel.loadingState.observe(viewLifecycleOwner) {
            setLoadingMode(it)
        }
        observeFlowEvents()
    }

    private fun initOnEnter() {
        routeLoggedInUser()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initOnEnter()
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_dynamic_onboarding, container, false)
        loadingView = view.findViewById(R.id.loading_view)
        loadingView.setErrorRes(R.string.error_unknown_text)
        // Retry repeats whichever sign-in path fits the user's current login state.
        loadingView.setOnRetryListener {
            if (app.userManager.isLoggedIn) {
                viewModel.startCredentialSignIn()
            } else {
                proceedWithGetStarted()
            }
        }
        if (appActivity.isDarkMode) {
            view.setBackgroundColor(Color.parseColor(landingConfig.backgroundColorDark))
        } else {
            view.setBackgroundColor(Color.parseColor(landingConfig.backgroundColor))
        }
        val layout = view.findViewById<ConstraintLayout>(R.id.content_layout)
        // Phones are locked to portrait here, and onDestroyView hands the orientation back to the
        // user setting.
        if (!app.isTabletDevice) {
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Texts are added before buttons. Fonts and the background are applied only after all
        // views exist, since both steps look the views up.
        addTextViews(layout, landingConfig.texts, false)
        addTextViews(layout, landingConfig.buttons, true)
        applyFontSizes(view, app.isTabletDevice)
        setupBackgroundImage(view)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Restores the orientation request, so the portrait lock does not outlive this screen.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
    }

    override fun shouldShowToolbar() = false

    override fun isFullScreen() = true

    /**
     * Back presses are not handled here. When the navigator has pages, its back events decide
     * whether to finish the activity.
     */
    override fun allowsBackPress() = false

    private fun isDrawerEnabled() = false

    override fun getScreenName() = "WelcomePage"
}
