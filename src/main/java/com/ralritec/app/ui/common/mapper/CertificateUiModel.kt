/*
 * A mutable, nullable form of a certificate being edited. Its id defaults to 0 and never changes.
 */
package com.ralritec.app.ui.common.mapper

import com.ralritec.core.models.profile.Company
import java.util.Date

data class CertificateUiModel(
		val id: Int = 0,
		var name: String? = null,
		var startDate: Date? = null,
		var expireDate: Date? = null,
		var url: String? = null,
		var authority: Company? = null
)
