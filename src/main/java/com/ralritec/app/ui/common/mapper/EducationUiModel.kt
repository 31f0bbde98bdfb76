/*
 * A mutable form of an education entry being edited. Every field except id may stay null until it
 * is filled in.
 */
package com.ralritec.app.ui.common.mapper

import com.ralritec.core.models.profile.Company
import java.util.Date

data class EducationUiModel(
		val id: Int = 0,
		var startDate: Date? = null,
		var endDate: Date? = null,
		var countryCode: String? = null,
		var city: String? = null,
		var degree: String? = null,
		var school: Company? = null
)
