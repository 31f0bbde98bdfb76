/*
 * Converts certificates between the domain model and the editable UI model.
 */
package com.ralritec.app.ui.common.mapper

import com.ralritec.app.ui.common.actions.clear
import com.ralritec.core.models.profile.Certificate

fun CertificateUiModel.toCertificate(): Certificate {
	// name and authority must be set first, or !! throws.
	return Certificate(id, startDate, expireDate, url, name!!, authority!!)
}

fun Certificate.toCertificateUiModel(): CertificateUiModel {
	return CertificateUiModel(
			id,
			name, startDate?.clear(clearDayOfMonth = true),
			expireDate?.clear(clearDayOfMonth = true),
			url?.let { if (it.isNotBlank()) it else null },
			authority
	)
}
