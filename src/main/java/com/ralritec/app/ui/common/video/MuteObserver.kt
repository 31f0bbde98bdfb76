/*
 * Swaps the mute button icon between sound-off and sound-on drawables as the muted state changes.
 * Each drawable is loaded through the dialog fragment's context rather than the button's.
 */
package com.ralritec.app.ui.common.video

import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.Observer
import com.ralritec.R

internal class MuteObserver(imageView: ImageView, owner: FullScreenVideoDialog) : Observer<Boolean> {

    private val muteButton = imageView

    private val owner = owner

    override fun onChanged(isMuted: Boolean) {
        updateMuteIcon(isMuted)
    }

    /**
     * Because requireContext throws when the fragment is detached, the fragment must still be
     * attached whenever a muted value arrives.
     */
    fun updateMuteIcon(isMute: Boolean) {
        if (isMute) {
            this.muteButton.setImageDrawable(AppCompatResources.getDrawable(
                    this.owner.fragment.requireContext(), R.drawable.ic_video_player_sound_off_white))
        } else {
            this.muteButton.setImageDrawable(AppCompatResources.getDrawable(
                    this.owner.fragment.requireContext(), R.drawable.ic_video_player_sound_on_white))
        }
    }
}
