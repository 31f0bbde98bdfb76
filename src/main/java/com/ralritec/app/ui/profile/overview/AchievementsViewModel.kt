/*
 * Wraps a given profile's badges in a list response and publishes it to observers.
 */
package com.ralritec.app.ui.profile.overview

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralritec.core.models.Achievement
import com.ralritec.core.models.Profile
import com.ralritec.core.web.profile.ListResponse

class AchievementsViewModel : ViewModel() {

    private val _achievements = MutableLiveData<ListResponse<Achievement>>()
    val achievements : LiveData<ListResponse<Achievement>> get() = _achievements

    fun loadAchievements(profile: Profile) {
        // Drops the last two badges but reports the full count: 5 badges give the first 3 and
        // total 5, while 0 or 1 badges give an empty list.
        _achievements.setValue(ListResponse(profile.getBadges()
                .subList(0, (profile.getBadges().size - 2).coerceAtLeast(0)), profile.getBadges().size))
    }

}
