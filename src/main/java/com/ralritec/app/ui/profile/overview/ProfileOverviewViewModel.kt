/*
 * Loads a user's profile and then that profile's overview, exposing each as a Result that moves
 * from Loading to Success or Error. The profile fetch goes through the app's user manager, and
 * only a successful fetch starts the overview request, whose result can go to a latest stream, a
 * cached stream or both. For the signed-in user's own profile, certificate and connection events
 * on the bus each reload one of those streams. The view reports shown sections through
 * markSectionShown until every section kind has been seen.
 */
package com.ralritec.app.ui.profile.overview

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.courses.common.events.CertificateChangedEvent
import app.courses.core.events.ConnectionsUpdateEvent
import com.android.volley.Response
import com.ralritec.app.App
import com.ralritec.app.data.remote.RetroApiBuilder
import com.ralritec.app.data.remote.api.ProfileApiService
import com.ralritec.app.data.remote.safeApiCall
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Profile
import com.ralritec.core.models.Result
import com.ralritec.core.models.profile.OverviewAction
import com.ralritec.core.models.profile.OverviewSection
import com.ralritec.core.web.ProfileResult
import com.ralritec.core.web.profile.OverviewResponse
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class ProfileOverviewViewModel(val userId: Int,
                               val section: OverviewSection?,
                               val action: OverviewAction?) : ViewModel() {
    /**
     * Built once per model instance and reused for every overview request.
     */
    private val api = RetroApiBuilder
            .getClient("https://api2.courses.example/v2/userinfo/", true)
            .create(ProfileApiService::class.java)

    private val _profileResult = MutableLiveData<Result<Profile, NetworkError>>()
    val profileResult: LiveData<Result<Profile, NetworkError>> get() = _profileResult

    /**
     * Emits the profile on success and null while loading or on error, so observers must read
     * profileResult to tell loading from failure.
     */
    val profile = Transformations.map(_profileResult, ProfileMapper)

    private val _lastOverviewResult = MutableLiveData<Result<OverviewResponse, NetworkError>>()
    val lastOverviewResult: LiveData<Result<OverviewResponse, NetworkError>> get() = _lastOverviewResult

    private val _cachedOverviewResult = MutableLiveData<Result<OverviewResponse, NetworkError>>()
    val cachedOverviewResult: LiveData<Result<OverviewResponse, NetworkError>> get() = _cachedOverviewResult

    private val _allSectionsLoaded = MutableLiveData<Boolean>()
    val allSectionsLoaded: LiveData<Boolean> get() = _allSectionsLoaded

    /**
     * Read fresh on each access from the user manager's current profile.
     */
    val isOwnProfile: Boolean get() =
        App.getInstance().userManager.profile.id == userId

    private val sectionStates = mutableMapOf<OverviewSection, Boolean>()

    var refreshed = false

    init {
        // Seeding every key matters: if only shown sections were present, all { it } would turn
        // true after the first call.
        OverviewSection.values().forEach {
            sectionStates[it] = false
        }
        if (isOwnProfile && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        loadProfile()
    }

    // Exposes the profile only once it has loaded successfully.
    private object ProfileMapper : Function<Result<Profile, NetworkError>, Profile?> {
        override fun apply(profileResult: Result<Profile, NetworkError>) =
            when (profileResult) {
                is Result.Success<*> -> {
                    profileResult.data as Profile
                }
                else -> null
            }
    }

    fun loadProfile() {
        // Loading is posted before the offline check, so an offline start goes Loading then Error.
        _profileResult.setValue(Result.Loading)
        if (!App.getInstance().webService.isNetworkAvailable) {
            _profileResult.setValue(Result.Error(NetworkError.Offline))
            return
        }
        App.getInstance().userManager.fetchProfile(userId, object : Response.Listener<ProfileResult> {
            override fun onResponse(result: ProfileResult) {
                if (result.isSuccessful()) {
                    val profile = result.profile
                    _profileResult.setValue(Result.Success<Profile>(profile))
                    // The overview is requested only after a successful profile fetch; on failure
                    // neither overview stream gets a value.
                    loadOverview()
                } else {
                    val profileError = result.error
                    // Uses the error data's text when present, otherwise falls back to the error's
                    // name.
                    val errorMessage = if (profileError.data != null) profileError.data.toString() else profileError.name
                    val error = NetworkError.Undefined(profileError.code, errorMessage)
                    _profileResult.setValue(Result.Error(error))
                }
            }
        })
    }

    // Posts the overview to the selected targets: the latest result and/or the cached one.
    fun loadOverview(updateLast: Boolean = true, updateCached: Boolean = true) {
        // The callback gets the result wrapped by safeApiCall and posts it to each stream that was
        // asked for; with both flags false, the request still runs but nothing is posted.
        api.getOverview(userId).safeApiCall {
            if (updateLast) _lastOverviewResult.setValue(it)
            if (updateCached) _cachedOverviewResult.setValue(it)
        }
    }

    fun markSectionShown(section: OverviewSection) {
        sectionStates[section] = true
        // Posts true once every section kind has been shown at least once; later calls post true
        // again, and nothing here resets it to false.
        if (sectionStates.values.all { it })  _allSectionsLoaded.setValue(true)
    }

    class Factory(private val userId: Int,
                  private val section: OverviewSection?,
                  private val action: OverviewAction?
    ) : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ProfileOverviewViewModel(userId, section, action) as T
        }
    }

    override fun onCleared() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onCleared()
    }

    @Subscribe
    fun onBackgroundUpdate(event: CertificateChangedEvent) {
        // A certificate change refreshes only the cached stream and leaves the latest result as it
        // was.
        loadOverview(false, true)
    }

    @Subscribe
    fun onConnectionsUpdate(event: ConnectionsUpdateEvent) {
        // A connections change refreshes only the latest stream, the reverse of the certificate
        // case.
        loadOverview(true, false)
    }
}
