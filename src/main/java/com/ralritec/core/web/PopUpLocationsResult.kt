package com.ralritec.core.web

/**
 * Service result with a nullable list of popup location strings.
 */
data class PopUpLocationsResult(
    val popupLocations: List<String>?
) : ServiceResult()
