/*
 * Opens a certificate's url through the activity's openUrl helper.
 */
package com.ralritec.app.ui.common.actions

import android.app.Activity
import com.ralritec.core.models.profile.Certificate

fun Certificate.open(activity: Activity) {
	activity.openUrl(url)
}
