/*
 * Converts work experience entries between the domain model and the editable UI model.
 */
package com.ralritec.app.ui.common.mapper

import com.ralritec.app.ui.common.actions.clear
import com.ralritec.core.models.profile.WorkExperience

fun WorkExperienceUiModel.toWorkExperience(): WorkExperience {
	return WorkExperience(
			id, startDate!!, endDate, countryCode, city, position!!, company!!
	)
}

fun WorkExperience.toWorkExperienceUiModel(): WorkExperienceUiModel {
	return WorkExperienceUiModel(
			id,
			startDate.clear(clearDayOfMonth = true),
			endDate?.clear(clearDayOfMonth = true),
			countryCode,
			city?.let { if (it.isNotBlank()) it else null },
			position, company
	)
}
