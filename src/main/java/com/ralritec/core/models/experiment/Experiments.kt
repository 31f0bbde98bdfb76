/*
 * Response envelope: success flag, optional correlation ID and errors, and experiment configs.
 */
package com.ralritec.core.models.experiment

data class Experiments(
    val success: Boolean,
    val correlationID: String?,
    val errors: List<ErrorResponse>?,
    val data: List<ExperimentConfig>
)
