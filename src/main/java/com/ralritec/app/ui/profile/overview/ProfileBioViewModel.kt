/*
 * Holds a user's bio as observable state that changes only through bio-change events on the event
 * bus, and only when the shown user is the signed-in one.
 */
package com.ralritec.app.ui.profile.overview

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.courses.core.events.BioChangedEvent
import com.ralritec.app.App
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class ProfileBioViewModel(private val userId: Int) : ViewModel() {

    private val _bio = MutableLiveData<String>()
    val bio: LiveData<String> get() = _bio

    init {
        // Other users' models never subscribe, so their bio stays unset; the registered check
        // avoids registering twice.
        if (App.getInstance().userManager.userId == userId && !EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    override fun onCleared() {
        // Unregistering here stops the bus from holding and calling into a cleared model.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        super.onCleared()
    }

    @Subscribe
    fun onBioUpdate(bioUpdateEvent: BioChangedEvent) {
        _bio.setValue(bioUpdateEvent.bio)
    }

    class Factory(private val userId: Int) : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ProfileBioViewModel(userId) as T
        }
    }

}
