/*
 * Holds the data for one profile screen. On construction it registers with the default EventBus
 * and starts three independent loads: the profile, the item counts and the user details. Each load
 * writes into its own LiveData, which the screen observes through the getters. The three requests
 * use different transports: a user manager call, a named web service request and a Retrofit call.
 * While the view model lives, bio and connection events keep the user details current, and
 * onCleared unregisters it from the bus.
 */
package com.ralritec.app.ui.profile

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.android.volley.Response.Listener
import com.ralritec.app.App
import com.ralritec.app.data.remote.RetroApiBuilder
import com.ralritec.app.data.remote.api.ProfileApiService
import com.ralritec.app.data.repository.ProfileDashboardLoader
import com.ralritec.core.models.Profile
import com.ralritec.core.models.Result
import com.ralritec.core.web.ParamMap
import com.ralritec.core.web.ProfileResult
import com.ralritec.core.web.ServiceError
import com.ralritec.core.web.profile.ProfileItemCounts
import com.ralritec.core.web.profile.ProfileItemCountsResponse
import com.ralritec.core.web.profile.UserDetailsResponse

import app.courses.core.events.BioChangedEvent
import app.courses.core.events.ConnectionsUpdateEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileViewModel(
    private val profileId: Int,
    val isOwnProfile: Boolean
) : ViewModel() {

    /**
     * A Retrofit service is built once per view model, and only loadUserDetails uses it.
     */
    private val apiService: ProfileApiService = RetroApiBuilder.getClient(
        "https://api2.learnapp.example/v2/userinfo/",
        true,
    ).create(ProfileApiService::class.java)

    private val profileResult = MutableLiveData<Result<Profile, ServiceError>>()
    private val itemCounts = MutableLiveData<ProfileItemCounts>()
    private val userDetails = MutableLiveData<UserDetailsResponse>()
    /**
     * Guards loadIfNeeded so that repeated calls do not send duplicate requests. The profile
     * response clears it again.
     */
    private var started = false

    init {
        // Checking first keeps the same instance from being registered with the bus twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
        loadIfNeeded()
    }

    override fun onCleared() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
        super.onCleared()
    }

    fun loadIfNeeded() {
        if (started)
            return
        started = true

        loadProfile()
        loadItemCounts()
        loadUserDetails()
    }

    fun getItemCounts(): LiveData<ProfileItemCounts> = itemCounts
    fun getUserDetails(): LiveData<UserDetailsResponse> = userDetails

    fun getProfileResult(): LiveData<Result<Profile, ServiceError>> {
        return profileResult
    }

    private fun loadProfile() {
        App.getInstance().userManager.fetchProfile(
            profileId,
            object : Listener<ProfileResult> {
                override fun onResponse(profileResult: ProfileResult) {
                    // Clearing the flag here means a loadIfNeeded call made after the profile
                    // arrives starts all three loads again.
                    started = false
                    if (profileResult.isSuccessful)
                        this@ProfileViewModel.profileResult.value = Result.Success(
                            profileResult.profile
                        )
                    else
                        this@ProfileViewModel.profileResult.value = Result.Error(profileResult.error)
                }
            }
        )

        // The dashboard load runs only for the user's own profile. It starts at once and does not
        // wait for the profile response.
        if (isOwnProfile)
            ProfileDashboardLoader.loadDashboard()
    }

    private fun loadItemCounts() {
        App.getInstance().webService.request(
            ProfileItemCountsResponse::class.java,
            "Profile/GetProfileItemCounts",
            ParamMap.create()
                .add("profileId", profileId),
            object : Listener<ProfileItemCountsResponse> {
                override fun onResponse(response: ProfileItemCountsResponse) {
                    if (response.isSuccessful) {
                        val count = response.counts
                        // Only the user's own counts are cached in the user manager, so viewing
                        // another profile never replaces them. An unsuccessful response leaves
                        // itemCounts unchanged.
                        if (isOwnProfile)
                            App.getInstance().userManager.cacheCounts(count)
                        itemCounts.value = count
                    }
                }
            }
        )
    }

    private fun loadUserDetails() {
        apiService.getUserDetails(profileId).enqueue(object : Callback<UserDetailsResponse> {
            override fun onResponse(
                call: Call<UserDetailsResponse>,
                response: Response<UserDetailsResponse>
            ) {
                // Non-success HTTP codes, like the failures below, leave userDetails at its last
                // value, so observers never see an error state for the details.
                if (response.isSuccessful)
                    userDetails.value = response.body()
            }

            override fun onFailure(call: Call<UserDetailsResponse>, t: Throwable) {
                // failures are ignored
            }

        })
    }

    @Subscribe
    fun onBioUpdate(event: BioChangedEvent) {
        val value = userDetails.value
        // If no details have arrived yet, the new bio is dropped. Otherwise a new response is
        // built that keeps userId and connectedAccounts, swaps only the bio, and is set so
        // observers redraw.
        value?.let {
            userDetails.value = UserDetailsResponse(
                it.userId,
                event.bio,
                it.connectedAccounts
            )
        }
    }

    @Subscribe
    fun onConnectionsUpdateEvent(event: ConnectionsUpdateEvent) {
        // Connected accounts are fetched again in full rather than patched from the event.
        loadUserDetails()
    }

    class ProfileViewModelFactory constructor(
        private val profileId: Int,
        private val ownProfile: Boolean
    ) : ViewModelProvider.NewInstanceFactory() {

        /**
         * modelClass is ignored and a ProfileViewModel is always returned. The unchecked cast
         * therefore holds only when the requested class is ProfileViewModel or one of its
         * supertypes.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ProfileViewModel(profileId, ownProfile) as T
        }

    }

}
