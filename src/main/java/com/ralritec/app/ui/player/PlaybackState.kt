/*
 * Playback states that PlayerViewModel publishes through its playbackState LiveData.
 */
package com.ralritec.app.ui.player

enum class PlaybackState {
  PLAY, PAUSE, ENDED
}
