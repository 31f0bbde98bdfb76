/*
 * Converts education entries between the domain model and the editable UI model.
 */
package com.ralritec.app.ui.common.mapper

import com.ralritec.app.ui.common.actions.clear
import com.ralritec.core.models.profile.Education

fun EducationUiModel.toEducation(): Education {
	return Education(
			id, startDate!!, endDate, countryCode, city, degree!!, school!!
	)
}

fun Education.toEducationUiModel(): EducationUiModel {
	return EducationUiModel(
			id,
			startDate.clear(clearMonth = true, clearDayOfMonth = true),
			endDate?.clear(clearMonth = true, clearDayOfMonth = true),
			countryCode,
			city?.let { if (it.isNotBlank()) it else null },
			degree, school
	)
}
