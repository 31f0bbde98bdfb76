/*
 * Profile overview payload that combines the user details with counted lists of work experience,
 * education and certificates, each using the ListResponse wrapper.
 */
package com.ralritec.core.web.profile

import com.ralritec.core.models.profile.Certificate
import com.ralritec.core.models.profile.Education
import com.ralritec.core.models.profile.WorkExperience

data class OverviewResponse(
    val userDetails: UserDetailsResponse,
    val experience: ListResponse<WorkExperience>,
    val education: ListResponse<Education>,
    val certificates: ListResponse<Certificate>
)
