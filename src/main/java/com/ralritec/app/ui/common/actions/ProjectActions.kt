/*
 * Opens a native project inside the app as a code session, and any other project as an external
 * url.
 */
package com.ralritec.app.ui.common.actions

import com.ralritec.app.ui.base.BaseActivity
import com.ralritec.app.ui.playground.CodeSession
import com.ralritec.core.models.profile.Project

fun Project.open(activity: BaseActivity) {
	if (isNative) {
		// The session is built from the project's public id and its language.
		activity.navigateTo(CodeSession.forPublicIdWithLanguage(publicId, language))
	} else {
		activity.openUrl(url)
	}
}
