/*
 * Walks the pages of the "onboarding" experiment in AppSettings and turns each page into a
 * navigation event. An event is a fragment or activity class plus an argument bundle, published on
 * navigationEvents, with back-button flags published on backButtonEvents. showNextPage advances
 * pageIndex and recurses past pages that need no screen, so one call can skip several pages.
 * Whether the pro screen shows depends on shownCount and lastPromptCount, which are stored in
 * settings. Both are reset together with pageIndex when the list runs out.
 */
package com.ralritec.app.ui.onboarding

import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import app.courses.AppSettings
import app.courses.CourseRepository
import app.courses.SingleLiveEvent
import com.ralritec.app.App
import com.ralritec.app.ui.HomeActivity
import com.ralritec.app.ui.auth.RegisterFragment
import com.ralritec.app.ui.experiment.learngoal.SetLearnGoalFragment
import com.ralritec.app.ui.learn.CourseListFragment
import com.ralritec.app.ui.premium.ChooseSubscriptionFragment

/**
 * OnboardingNavigator - Manages navigation through onboarding pages
 * 
 * Determines next page based on config, handles skipping logic,
 * and maintains page navigation state.
 */
class OnboardingNavigator(private val settings: AppSettings) {
    
    private val _navigationEvents = SingleLiveEvent<OnboardingDynamicFlowResult>()
    val navigationEvents: LiveData<OnboardingDynamicFlowResult> = _navigationEvents
    private val _backButtonEvents = SingleLiveEvent<Boolean>()
    val backButtonEvents: LiveData<Boolean> = _backButtonEvents

    /**
     * showNextPage pre-increments this index, so starting from 0 the first call reads index 1.
     * Index 0 is never read here.
     */
    var pageIndex: Int = 0

    /**
     * Check if config exists and has pages
     */
    fun hasOnboardingPages(): Boolean {
        // Returns true when the experiment exists and its pages list is non-null, even if that
        // list is empty.
        val experiment = settings.experiments?.data?.firstOrNull {
            it.experimentName == "onboarding"
        }
        return experiment?.pages != null
    }
    
    /**
     * Logic to check next screen based on count of reached and interval
     */
    private fun shouldShowProPrompt(count: Int?, interval: Int?): Boolean {
        // Subscribers return false before either counter is read or changed.
        val app = App.getInstance()
        
        // 1. Check if user already subscribed
        if (app.purchaseManager.hasPurchasedSubscription()) {
            return false
        }
        
        // 2. Check count limit; a missing or zero count means no limit
        if (count != null && count != 0) {
            // Example with count 3 and interval 2, starting at 0/0. Call 1 shows and sets shown to
            // 1. Calls 2 and 3 skip and raise last to 1, then 2. Call 4 finds last == interval,
            // resets last, sets shown to 2 and shows. Call 7 sets shown to 3, and after that the
            // prompt never shows.
            val shownCount = settings.shownCount
            val lastPromptCount = settings.lastPromptCount

            if (shownCount >= count) {
                // We have shown it enough times
                return false
            }

            // 3. Check interval (only if count check passed)
            if (interval != null && interval != 0) {
                if (shownCount > 0 && lastPromptCount < interval) {
                    // Increment and wait
                    settings.lastPromptCount = lastPromptCount + 1
                    return false
                }
                if (lastPromptCount == interval) {
                    // Reset and show
                    settings.lastPromptCount = 0
                    settings.shownCount = shownCount + 1
                    return true
                }
                if (shownCount == 0) {
                    // First time is always shown
                    settings.shownCount = shownCount + 1
                    return true
                }
                return false
            }

            // Increment shownCount
            settings.shownCount = shownCount + 1
        }

        // Reached when count is missing or 0, with no counters touched. Also reached when interval
        // is missing or 0, after shownCount was incremented.
        return true
    }

    fun showNextPage() {
        // The non-null assertion throws if no onboarding experiment exists. This is the same
        // experiment hasOnboardingPages looks for.
        val pages = settings.experiments.data
            .firstOrNull { it.experimentName == "onboarding" }!!
            .pages

        // Example with three pages (lastIndex 2): pageIndex goes 0→1, then 1→2. On the next call 2
        // < 2 is false and the end branch runs.
        if (pageIndex < pages.lastIndex) {
            val pageData = pages.get(++pageIndex)
            
            when(pageData.pageName) {
                "forceSignup" -> {
                    // Pages that need no screen recurse at once. Each recursion advances pageIndex
                    // again within the same call.
                    showNextPage()
                }
                
                "welcome" -> {
                    showNextPage()
                }
                
                "setGoal" -> {
                    val goalResult = OnboardingDynamicFlowResult(
                        destination = SetLearnGoalFragment::class.java,
                        bundle = bundleOf("arg_onboarding_flow" to true,
                            "arg_flow_data" to pageData.data
                            )
                    )
                    _navigationEvents.value = goalResult
                }

                "actualSignup" -> {
                    val signupResult = OnboardingDynamicFlowResult(
                        destination = RegisterFragment::class.java,
                        bundle = bundleOf("arg_onboarding_flow" to true,
                            "arg_flow_data" to pageData.data)
                    )
                    _navigationEvents.value = signupResult
                    // The event is sent only when showBackBtn is explicitly false. A null data or
                    // a null flag sends nothing.
                    if (pageData.data?.showBackBtn == false) {
                        _backButtonEvents.value = true
                    }
                }

                "proScreen" -> {
                    // The counters in settings change on every evaluation, including those that
                    // return false.
                    val shouldShow = shouldShowProPrompt(pageData.data?.count, pageData.data?.interval)
                    if (shouldShow) {
                        _navigationEvents.value = OnboardingDynamicFlowResult(
                            destination = ChooseSubscriptionFragment::class.java,
                            bundle = bundleOf("is_ad" to true, "ad_key" to "onboarding",
                                "arg_onboarding_flow" to true
                            )
                        )
                    } else {
                        showNextPage()
                    }
                }
                
                "courseSelection" -> {
                    // Asynchronous: the event arrives later from a callback. pageIndex has already
                    // advanced, so on failure the flow continues with the following page.
                    App.getInstance().adManager.fetchCourses(object : CourseRepository.LoadCallback {
                        override fun onComplete() {
                            // --- reset all the settings to be fresh ---
                            App.getInstance().resetSettings()
                            App.getInstance().adManager.resetProgress()
                            App.getInstance().adManager.reset()
                            _navigationEvents.value = OnboardingDynamicFlowResult(
                                destination = CourseListFragment::class.java,
                                bundle = bundleOf(
                                    "arg_onboarding_flow" to true,
                                    "select_onboarding_course" to true,
                                )
                            )
                            _backButtonEvents.value = true
                        }
                        override fun onFailure() {
                            showNextPage()
                        }
                    })
                }
                
                "proFeatures" -> {
                    showNextPage()
                }

                "pushPrePrompt" -> {
                    showNextPage()
                }

                else -> {
                    // Unknown pages are ignored
                }
            }
        } else {
            // End of onboarding
            _navigationEvents.value =
                OnboardingDynamicFlowResult(destination = HomeActivity::class.java, bundle = null)
            // Resetting here makes a later run start from index 0 and restart the pro-prompt
            // counting.
            pageIndex = 0
            settings.shownCount = 0
            settings.lastPromptCount = 0
            _backButtonEvents.value = false
        }
    }
    
}
