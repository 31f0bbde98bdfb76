/*
 * A mutable form of a work experience being edited. Every field except id may stay null until it
 * is filled in.
 */
package com.ralritec.app.ui.common.mapper

import com.ralritec.core.models.profile.Company
import java.util.Date

data class WorkExperienceUiModel(
		val id: Int = 0,
		var startDate: Date? = null,
		var endDate: Date? = null,
		var countryCode: String? = null,
		var city: String? = null,
		var position: String? = null,
		var company: Company? = null
)
