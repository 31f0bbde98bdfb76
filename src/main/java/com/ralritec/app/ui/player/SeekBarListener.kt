/*
 * Reduces SeekBar callbacks to a single onSeek hook for subclasses, called only for user-driven
 * progress changes.
 */
package com.ralritec.app.ui.player

import android.widget.SeekBar

open class SeekBarListener : SeekBar.OnSeekBarChangeListener {
  override fun onProgressChanged(
    seekBar: SeekBar, progress: Int, fromUser: Boolean
  ) {
    if (fromUser) onSeek(progress)
  }

  open fun onSeek(progress: Int) {}

  override fun onStartTrackingTouch(seekBar: SeekBar) {}
  override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
