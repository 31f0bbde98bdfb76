package com.ralritec.core.web

import com.ralritec.core.models.landingconfig.LandingPageConfig

/**
 * Service result holding the landing page config, writable only inside this class.
 */
class GetLandingPageConfigResult : ServiceResult() {
    var uiConfiguration: LandingPageConfig? = null
        private set

}
