/*
 * Holds the result of fetching one popup by its key, exposed only as read-only LiveData. Loading
 * starts when the model is created, and loadPopup can be called again to reload.
 */
package com.ralritec.app.ui.common.dialog

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.ralritec.app.App
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Popup
import com.ralritec.core.models.Result

class PopupViewModel(private val popupKey: String?) : ViewModel() {

    private val resultLiveData = MutableLiveData<Result<Popup, NetworkError>>()
    val result: LiveData<Result<Popup, NetworkError>> get() = resultLiveData

    init {
        loadPopup()
    }

    fun loadPopup() {
        App.getInstance().authCache.fetchPopup(popupKey) {
            resultLiveData.value = it
        }
    }

    open class PopupViewModelFactory(private val popupKey: String?) : ViewModelProvider.Factory {
        /**
         * Unchecked cast: the factory returns a PopupViewModel whatever class is requested.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T = PopupViewModel(popupKey) as T
    }

    companion object {
        /**
         * FACTORY always uses the "unlock-lessons" key.
         */
        @JvmField
        val FACTORY = PopupViewModelFactory("unlock-lessons")
    }
}
