/*
 * Sealed video source; UrlSource parses its string into a Uri on every read.
 */
package com.ralritec.app.ui.player

import android.net.Uri

sealed class VideoSource {
  abstract val uri: Uri

  class UrlSource(private val url: String) : VideoSource() {
    override val uri: Uri
      get() = Uri.parse(url)
  }
}
