/*
 * Shows the mute button only when the audio flag is true; false or null hides it with GONE.
 */
package com.ralritec.app.ui.common.video

import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Observer

internal class MuteVisibilityObserver(imageView: ImageView) : Observer<Boolean> {

    private val muteButton = imageView

    override fun onChanged(hasAudio: Boolean?) {
        this.muteButton.visibility = if (hasAudio == true) View.VISIBLE else View.GONE
    }
}
