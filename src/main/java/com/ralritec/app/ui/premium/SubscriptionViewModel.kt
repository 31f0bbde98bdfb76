/*
 * Loads the subscription configuration for a product id as soon as the ViewModel is constructed.
 * subscriptionResult then moves from Loading to either Success carrying the config or Error
 * carrying a string resource id. The nested factory exists because the constructor needs the
 * product id, which the default ViewModel creation cannot supply.
 */
package com.ralritec.app.ui.premium

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.ralritec.R
import com.ralritec.app.App
import com.ralritec.app.billing.PurchaseManager
import com.ralritec.core.models.Result
import com.ralritec.core.models.SubscriptionConfig

class SubscriptionViewModel(productId: String?) : ViewModel() {

    private val _subscriptionResult = MutableLiveData<Result<SubscriptionConfig, Int>>()
    val subscriptionResult: LiveData<Result<SubscriptionConfig, Int>> = _subscriptionResult


    init {
        loadSubscription(productId)
    }

    private fun loadSubscription(productId: String?) {
        // Loading is set synchronously, so observers see it before any outcome.
        _subscriptionResult.value = Result.Loading

        val app = App.getInstance()
        
        app.purchaseManager.fetchConfigFor(productId, object : PurchaseManager.RefreshCallback {
            override fun onRefreshed(initCode: Int) {
                // A code of 0 means the purchase manager already holds the refreshed config. Any
                // other code becomes an error: -2 maps to the Play services message, and every
                // other value, for example -1, maps to error_unknown_text.
                if (initCode == 0) {
                    // Success
                    val config = app.purchaseManager.subscriptionConfig
                    _subscriptionResult.value = Result.Success(config)
                } else {
                    // Error
                    if (initCode == -2) {
                        _subscriptionResult.value = Result.Error(R.string.error_play_services_unavailable)
                    }
                    val errorMessageResId = if (initCode == -2)
                        R.string.error_play_services_unavailable
                    else
                        R.string.error_unknown_text
                        
                    _subscriptionResult.value = Result.Error(errorMessageResId)
                }
            }
        })
    }

    /**
     * Returns null while the result is Loading or Error. It reads only the latest value.
     */
    fun getSubscriptionConfig(): SubscriptionConfig? {
        val result = _subscriptionResult.value
        return (result as? Result.Success<SubscriptionConfig>)?.data
    }

    // Factory class for ViewModel creation with parameters
    class SubscriptionViewModelFactory(private val productId: String?) : ViewModelProvider.Factory {
        /**
         * modelClass is ignored and a SubscriptionViewModel is always built. The unchecked cast
         * holds only when that class is the one requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return SubscriptionViewModel(productId) as T
        }
    }
}
