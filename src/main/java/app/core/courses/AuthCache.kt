package app.core.courses

import com.android.volley.Response
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Popup
import com.ralritec.core.models.Result
import com.ralritec.core.web.ParamMap
import com.ralritec.core.web.PopUpLocationsResult
import com.ralritec.core.web.PopupResult
import com.ralritec.core.web.ServiceResult
import com.ralritec.core.web.WebService

/**
 * Keeps the signed-in user's popups: the locations that currently have a popup, the popup for a
 * location, and which popups were already shown. sourceVersion names the onboarding flow the user
 * came through; it goes with every request so the server picks popups for that flow.
 */
class AuthCache(private val webService: WebService) {

    private var locations: Set<String>? = null
    private val shownPopupIds = mutableSetOf<Int>()

    var sourceVersion: Int = 0

    /**
     * Fetches the locations that have a popup. The callback runs after the reply, whatever it was.
     */
    fun load(callback: (() -> Unit)?) {
        webService.request(PopUpLocationsResult::class.java, "GetPopupLocations", versionParams(),
            Response.Listener<PopUpLocationsResult> { result ->
                if (result.isSuccessful) {
                    locations = result.popupLocations?.toSet() ?: emptySet()
                }
                callback?.invoke()
            })
    }

    /**
     * True once the popup locations were fetched for the current user.
     */
    fun isLoaded(): Boolean = locations != null

    /**
     * True when the location is known to have a popup.
     */
    fun isEnabled(location: String): Boolean = locations?.contains(location) ?: false

    fun refresh() {
        load(null)
    }

    /**
     * Forgets everything held for the user who signed out.
     */
    fun clear() {
        locations = null
        shownPopupIds.clear()
        sourceVersion = 0
    }

    /**
     * Switches to another onboarding flow version and reloads the popup locations for it.
     */
    fun update(version: Int) {
        sourceVersion = version
        refresh()
    }

    /**
     * Reports Loading, then the popup for the location. A location known to have no popup gives
     * a Success without data at once, so the caller shows its own fallback.
     */
    fun fetchPopup(location: String?, callback: (Result<Popup, NetworkError>) -> Unit) {
        val known = locations
        if (known != null && location !in known) {
            callback(Result.Success(null))
            return
        }
        if (!webService.isNetworkAvailable) {
            callback(Result.Error(NetworkError.Offline))
            return
        }
        callback(Result.Loading)
        webService.request(PopupResult::class.java, "GetPopup", versionParams().add("location", location),
            Response.Listener<PopupResult> { result ->
                if (result.isSuccessful) {
                    callback(Result.Success(result.popup))
                } else {
                    callback(Result.Error(NetworkError.Undefined(0)))
                }
            })
    }

    /**
     * Tells the server once per popup that it was shown; popups without an id are not reported.
     */
    fun markPopupShown(popupId: Int) {
        if (popupId <= 0 || !shownPopupIds.add(popupId)) {
            return
        }
        webService.request(ServiceResult::class.java, "MarkPopupShown", ParamMap.create().add("popupId", popupId),
            Response.Listener<ServiceResult> { result ->
                if (!result.isSuccessful) {
                    // Left unmarked, so a later showing reports it again.
                    shownPopupIds.remove(popupId)
                }
            })
    }

    private fun versionParams(): ParamMap {
        val params = ParamMap.create()
        if (sourceVersion > 0) {
            params.add("version", sourceVersion)
        }
        return params
    }
}
