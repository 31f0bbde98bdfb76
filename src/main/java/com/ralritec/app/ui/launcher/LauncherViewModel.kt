/*
 * Decides where the app goes at launch. start first fetches the experiment config, storing it in
 * settings on success and continuing either way. A session that is not ready or not complete then
 * leads, from the task root, to the landing config and onboarding. A complete session starts the
 * background loads and either targets HomeActivity or fires a one-shot deep-link event. The
 * activity observes launchTargets and deepLinkEvents to act on the choice.
 */
package com.ralritec.app.ui.launcher

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ralritec.app.App
import com.ralritec.app.data.remote.RetroApiBuilder
import com.ralritec.app.data.remote.api.ExperimentsApiService
import com.ralritec.app.data.remote.safeApiCall
import com.ralritec.app.data.repository.ProfileDashboardLoader
import com.ralritec.app.ui.HomeActivity
import com.ralritec.app.ui.onboarding.DynamicOnboardingFragment
import com.ralritec.app.ui.onboarding.OnboardingFragment
import com.ralritec.core.models.Result
import com.ralritec.core.web.GetLandingPageConfigResult
import app.courses.SingleLiveEvent

class LauncherViewModel(application: Application) : AndroidViewModel(application) {

    private val app = application as App

    private val _launchTargets = MutableLiveData<Class<*>>()
    val launchTargets: LiveData<Class<*>> = _launchTargets

    /**
     * A SingleLiveEvent, so the deep-link signal is delivered once rather than again to each new
     * observer.
     */
    private val _deepLinkEvents = SingleLiveEvent<Unit>()
    val deepLinkEvents: LiveData<Unit> = _deepLinkEvents

    /**
     * Built on first access by ExperimentsServiceFactory, which happens in fetchExperimentConfig.
     */
    private val experimentsApi: ExperimentsApiService by lazy(ExperimentsServiceFactory)

    fun start(isTaskRoot: Boolean, intent: Intent) {
        App.getInstance().learnState.resetLessonsCloseCount()
        fetchExperimentConfig(object : CompletionCallback {
            override fun onComplete() {
                if (!app.checkSessionReady() || !app.isSessionComplete) {
                    // When this is not the task root, this branch sets no launch target.
                    if (isTaskRoot) {
                        loadLandingConfig(intent)
                    }
                } else {
                    // The intent is registered in the data store here, and LauncherActivity
                    // removes it again when it handles the deep link.
                    app.dataStore.register(intent)
                    app.userManager.clearCachedAbout()
                    app.adManager.loadCatalog()
                    app.timeTracker.fetchGoalHistory()
                    ProfileDashboardLoader.loadDashboard()
                    app.webService.authenticateViaMessenger(app.userManager)

                    if (isTaskRoot) {
                        _launchTargets.value = HomeActivity::class.java
                    } else {
                        _deepLinkEvents.sendNull()
                    }
                }

                // Runs after either branch, and notifications refresh only for intents without an
                // action extra.
                if (intent.getStringExtra("action") == null) {
                    app.notifications.refresh()
                }
                app.eventsLogger.logEvent("app_launch")
            }
        })
    }

    private fun navigateOnboarding(intent: Intent) {
        val experiments = app.settings.experiments
        // A stored experiment config selects the dynamic onboarding; without one, the intent is
        // registered first and the plain onboarding is used.
        if (experiments != null) {
            _launchTargets.setValue(DynamicOnboardingFragment::class.java)
        } else {
            app.dataStore.register(intent)
            _launchTargets.setValue(OnboardingFragment::class.java)
        }
    }

    private fun fetchExperimentConfig(callback: CompletionCallback) {
        val deviceId = app.webService.device.uniqueId
        val language = app.settings.language
        safeApiCall(experimentsApi.getDynamicFlowConfig(deviceId = deviceId, language = language)) { result ->
            if (result is Result.Success) {
                val config = result.data
                app.settings.experiments = config
                callback.onComplete()
            } else if (result is Result.Error) {
                callback.onComplete()
            }
        }
    }

    private fun loadLandingConfig(intent: Intent) {
        app.webService.request(
            GetLandingPageConfigResult::class.java, "GetUiConfiguration", null,
            { response ->
                if (response.isSuccessful) {
                    app.settings.uiConfiguration = response.uiConfiguration
                }
                navigateOnboarding(intent)
            }
        )
    }

    fun interface CompletionCallback {
        fun onComplete()
    }

    /**
     * Serves as the lazy initializer for experimentsApi, and the client it builds carries no
     * authentication.
     */
    private object ExperimentsServiceFactory : () -> ExperimentsApiService {
        override fun invoke(): ExperimentsApiService {
            return RetroApiBuilder.getClientWithoutAuth("https://api2.codeschool.example/v2/dynamicflow/")
                .create(ExperimentsApiService::class.java)
        }
    }
}
