/*
 * Moves the seek bar to the playback position, narrowed from Long to Int, on the same scale
 * DurationObserver uses for the maximum.
 */
package com.ralritec.app.ui.common.video

import android.widget.SeekBar
import androidx.lifecycle.Observer

internal class PositionObserver(seekBar: SeekBar) : Observer<Long> {

    private val positionSeekBar = seekBar

    override fun onChanged(position: Long) {
        updateProgress(position)
    }

    fun updateProgress(position: Long) {
        this.positionSeekBar.progress = position.toInt()
    }
}
