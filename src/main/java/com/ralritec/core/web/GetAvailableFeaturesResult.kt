package com.ralritec.core.web

/**
 * Service result holding feature strings, writable only inside this class.
 */
class GetAvailableFeaturesResult : ServiceResult() {
    var features: List<String>? = null
        private set
}
