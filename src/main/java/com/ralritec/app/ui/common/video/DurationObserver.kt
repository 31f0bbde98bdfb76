/*
 * Keeps the position seek bar's maximum equal to the media duration, narrowed from Long to Int by
 * toInt.
 */
package com.ralritec.app.ui.common.video

import android.widget.SeekBar
import androidx.lifecycle.Observer

internal class DurationObserver(seekBar: SeekBar) : Observer<Long> {

    private val positionSeekBar = seekBar

    override fun onChanged(duration: Long) {
        updateMax(duration)
    }

    fun updateMax(duration: Long) {
        this.positionSeekBar.max = duration.toInt()
    }
}
