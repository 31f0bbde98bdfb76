/*
 * Holds one user's skill list as LiveData and fills it from two sources: a network request made by
 * loadSkills, and SkillsUpdateEvent messages from the default EventBus. Only the signed-in user's
 * own profile receives the events. Both sources write the same MutableLiveData, so observers see
 * whichever value arrived last. The instance registers with the bus in init and unregisters in
 * onCleared. The nested factory exists so userId can reach the constructor.
 */
package com.ralritec.app.ui.profile.overview

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.ralritec.R
import com.ralritec.app.App
import com.ralritec.app.data.remote.RetroApiBuilder
import com.ralritec.app.data.remote.api.SkillsApiService
import com.ralritec.app.data.remote.safeApiCall
import app.courses.common.events.SkillsUpdateEvent
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Result
import com.ralritec.core.models.Skill
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class SkillsViewModel(private val userId: Int) : ViewModel() {

    /**
     * Both loadSkills and onSkillsUpdate write this one holder, and getSkills exposes it
     * read-only.
     */
    private val skillsLiveData = MutableLiveData<Result<List<Skill>, NetworkError>>()
    private val skillsApi = RetroApiBuilder
        .getClient("https://api2.learning-app.example/v2/skills/", true)
        .create(SkillsApiService::class.java)

    init {
        // Only the current user's own profile listens for skill updates
        if (App.getInstance().userManager.userId == userId) {
            // The check stops the same instance from being registered on the bus twice.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }
        }
    }

    fun loadSkills() {
        // The page size is read from resources on every call, so it can differ per configuration.
        val limit = App.getInstance().resources.getInteger(R.integer.skills_limit)
        skillsApi.getUserSkills(userId, limit).safeApiCall { result ->
            skillsLiveData.value = result
        }
    }

    fun getSkills(): LiveData<Result<List<Skill>, NetworkError>> {
        return skillsLiveData
    }

    @Subscribe
    fun onSkillsUpdate(event: SkillsUpdateEvent) {
        // A pushed list replaces any loaded result, wrapped as a success, and no request is made.
        skillsLiveData.value = Result.Success(event.skills)
    }

    override fun onCleared() {
        // Instances created for other users never registered, which is why the check comes before
        // unregistering.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onCleared()
    }

    /**
     * ViewModelProvider cannot pass userId on its own, so this factory supplies it. It returns a
     * SkillsViewModel whatever modelClass asks for, which is why the cast is unchecked.
     */
    class SkillsViewModelFactory(private val userId: Int) : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            SkillsViewModel(userId) as T
    }
}
