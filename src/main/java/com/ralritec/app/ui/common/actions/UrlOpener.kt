/*
 * Starts a view intent for a url and does nothing when the url is null.
 */
package com.ralritec.app.ui.common.actions

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil

fun Activity.openUrl(url: String?) {
	url ?: return
	val urlSafe = if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) url else "https://$url"
	startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(urlSafe)))
}
