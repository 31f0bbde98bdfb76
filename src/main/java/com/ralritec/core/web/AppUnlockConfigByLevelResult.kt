/*
 * Service result holding the level configurations, null until it is populated.
 */
package com.ralritec.core.web

import com.ralritec.core.models.AppUnlockLevelConfig

class AppUnlockConfigByLevelResult : ServiceResult() {
    var levels: List<AppUnlockLevelConfig>? = null
}
