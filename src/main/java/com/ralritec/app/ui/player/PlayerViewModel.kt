/*
 * Wraps one ExoPlayer instance and exposes its state to observers as LiveData: loading, audio
 * presence, position, duration, formatted time text, mute and play/pause/ended state. loadVideo
 * builds a cache-backed progressive source and prepares the player paused. The inner listener then
 * resumes on STATE_READY unless the user paused, and marks playback ended on STATE_ENDED. While
 * playing, a Handler-posted task polls the position every 100 ms. The pausedByUser flag is shared
 * by the listener and the control methods and decides whether READY restarts playback; onCleared
 * releases the player and stops polling.
 */
package com.ralritec.app.ui.player

import android.app.Application
import android.os.Handler
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.ralritec.app.App
import com.ralritec.app.ui.common.video.VideoCache
import com.ralritec.app.ui.common.video.VideoLoadErrorPolicy
import app.courses.AppSettings
import java.util.Locale

class PlayerViewModel(application: Application) : AndroidViewModel(application) {

  /**
   * Each private mutable LiveData is written only inside this class and exposed read-only by the
   * getter below it; writes use .value, so they must run on the main thread.
   */
  private val _loading = MutableLiveData<Boolean>()
  val loading: LiveData<Boolean> get() = _loading
  private val _hasAudio = MutableLiveData<Boolean>()
  val hasAudio: LiveData<Boolean> get() = _hasAudio
  private val _timeText = MutableLiveData<String>()
  val timeText: LiveData<String> get() = _timeText
  private val _position = MutableLiveData<Long>()
  val position: LiveData<Long> get() = _position
  private val _duration = MutableLiveData<Long>()
  val duration: LiveData<Long> get() = _duration
  private val _mutedState = MutableLiveData<Boolean>()
  val mutedState: LiveData<Boolean> get() = _mutedState
  private val _playbackState = MutableLiveData<PlaybackState>()
  val playbackState: LiveData<PlaybackState> get() = _playbackState
  private val _progress = MutableLiveData<Int>()
  val progress: LiveData<Int> get() = _progress

  private var _player: SimpleExoPlayer? = null
  private var muted = false
  /**
   * Set by pause, by the pause branch of togglePlayPause and by playback end; while true, a
   * STATE_READY callback does not resume playback.
   */
  private var pausedByUser = false

  /**
   * The no-argument Handler uses the Looper of the thread that constructs the ViewModel, so
   * progressTask runs on that thread.
   */
  private val handler = Handler()

  private val eventListener = PlayerEventListener()
  private val settings: AppSettings = getApplication<App>().settings

  /**
   * Stays false until the player reports a source-update timeline change, and release resets it;
   * updateDuration does nothing while it is false.
   */
  private var durationKnown = false

  fun onPlaybackEnabled(enabled: Boolean) {

  }

  val player: SimpleExoPlayer? get() = _player

  // listener for exo player events
  inner class PlayerEventListener : Player.EventListener {
    override fun onTracksChanged(group: TrackGroupArray, selections: TrackSelectionArray) {
      _hasAudio.value = hasAudioTrack(group)
    }

    override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) {
      // Only a source-update change marks the duration as readable from the player.
      if (reason == Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE) {
        durationKnown = true
        updateDuration()
      }
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
      when (playbackState) {
        // READY clears the loading flag; unless the user paused, it also restarts playback and the
        // polling task, which covers the first load and buffering after seeks.
        Player.STATE_READY -> {
          _loading.value = false
          if (!pausedByUser) {
            resumePlayer()
            handler.post(progressTask)
          }
        }
        Player.STATE_ENDED -> {
          _playbackState.value = PlaybackState.ENDED
          // Setting pausedByUser stops a later READY, such as after a seek, from resuming, and
          // sends togglePlayPause into its restart-from-zero branch.
          pausedByUser = true
          pausePlayer()
        }
      }

      // Runs for every state change, not only READY and ENDED, so the time text and position also
      // follow buffering and seeks.
      val pos = _player?.currentPosition ?: 0L
      showTime(pos)

      _position.value = _player?.currentPosition ?: 0L

    }
  }

  /**
   * Reschedules itself every 100 ms only while the player is playing; once it finds playback
   * stopped it ends, and togglePlayPause or the READY callback must post it again.
   */
  private val progressTask = object : Runnable {
    override fun run() {
      if (player?.isPlaying == true) {
        val currentPosition = player?.currentPosition ?: 0L
        _position.value = currentPosition
        showTime(currentPosition)
        handler.postDelayed(this, 100)
      }
    }
  }


  private var autoPlay = true

  val isAutoPlay: Boolean get() = autoPlay

  fun setAutoPlay(autoPlay: Boolean) {
    this.autoPlay = autoPlay
  }

  val isPlaying: Boolean get() = _player?.isPlaying ?: false

  /**
   * Checks only the first format of each track group; a null group or no audio MIME type gives
   * false.
   */
  private fun hasAudioTrack(group: TrackGroupArray?): Boolean {
    if (group == null) return false
    for (i in 0 until group.length) {
      val mime = group[i].getFormat(0).sampleMimeType
      if (mime != null && mime.contains("audio")) return true
    }
    return false
  }

  private fun startPlayer() {
    _player?.let {
      it.playWhenReady = true
    }
  }

  private fun pausePlayer() {
    _player?.let {
      it.playWhenReady = false
    }
  }

  private fun resumePlayer() {
    _player?.let {
      it.playWhenReady = true
    }
  }

  /**
   * The position is clamped to the duration, and a negative value leaves the text unchanged. For
   * example, 61500 ms of 125000 ms gives 61 s and 125 s, and the text "1:01 / 2:05". With no
   * duration yet, everything clamps to 0 and gives "0:00 / 0:00".
   */
  private fun showTime(position: Long) {
    val durationSeconds = (_duration.value ?: 0L) / 1000
    val positionSeconds =
      ((position / 1000).takeIf { it <= durationSeconds } ?: durationSeconds).takeIf { it >= 0 }
        ?: return
    val duration = durationSeconds.takeIf { it >= 0 } ?: return

    val dMin = duration / 60
    val dSec = duration % 60
    val durationF = java.lang.String.format(Locale.getDefault(), "%d:%02d", dMin, dSec)

    val pMin = positionSeconds / 60
    val pSec = positionSeconds % 60
    val positionF = java.lang.String.format(Locale.getDefault(), "%d:%02d", pMin, pSec)
    _timeText.value = "$positionF / $durationF"
  }

  private fun updateDuration() {
    if (durationKnown) {
      // showTime(0) resets the text to zero over the newly known total.
      _duration.value = _player?.duration
      showTime(0)
    }
  }

  /**
   * The when is exhaustive over the sealed VideoSource, so adding a subclass requires a new branch
   * here.
   */
  private fun createMediaSource(source: VideoSource): MediaSource {
    val application = getApplication<Application>()
    val dmf = DefaultDataSourceFactory(application, "solo-player")
    return when (source) {
      is VideoSource.UrlSource -> {
        val cache =
          VideoCache.getCache(context = getApplication<Application>())
        val cacheDataSourceFactory =
          CacheDataSourceFactory(cache, dmf, CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        val factory = ProgressiveMediaSource.Factory(cacheDataSourceFactory)
        factory.setLoadErrorHandlingPolicy(VideoLoadErrorPolicy())
        factory.createMediaSource(source.uri)
      }
    }
  }

  private fun preparePlayer(source: VideoSource) {
    // Only one player per ViewModel; later calls, including loadVideo with another URL, are
    // ignored until release.
    if (_player != null) return
    val player = SimpleExoPlayer.Builder(getApplication<Application>()).build()
    this._player = player
    // playWhenReady is false before prepare, so nothing plays until the READY callback resumes it.
    pausePlayer()
    val mediaSource = createMediaSource(source)
    // The two false arguments keep the current position and state rather than resetting them.
    player.prepare(mediaSource, false, false)
    player.addListener(eventListener)
  }

  /**
   * Removes the listener before releasing, stops polling and clears durationKnown, so a new player
   * starts from a clean state.
   */
  private fun release() {
    _player?.removeListener(eventListener)
    _player?.release()
    _player = null
    handler.removeCallbacks(progressTask)
    durationKnown = false
  }

  override fun onCleared() {
    super.onCleared()
    release()
  }

  fun loadVideo(url: String?) {
    // A null url throws here; loading stays true until the listener sees STATE_READY.
    preparePlayer(VideoSource.UrlSource(url = url!!))
    _loading.value = true

    // toggleMute only runs when both the stored setting and the local flag say unmuted, so the
    // first load switches to muted.
    if (!settings.isMuted() && !muted) {
      toggleMute()
    }
  }

  /**
   * The position is in milliseconds. If the user had paused or playback had ended, the state is
   * published as PAUSE.
   */
  fun seekTo(position: Int) {
    _player?.seekTo(position.toLong())
    showTime(position.toLong())
    if (pausedByUser) {
      _playbackState.value = PlaybackState.PAUSE
    }
  }

  /**
   * The volume is 0 when muted and 1 otherwise; the settings receive the negation of the new muted
   * flag.
   */
  fun toggleMute() {
    muted = !muted
    if (muted) {
      _player?.volume = 0f
    } else {
      _player?.volume = 1f
    }
    _mutedState.value = muted


    settings.setMuted(!muted)
  }

  /**
   * Acts only after playback has ended: it clears pausedByUser and seeks to 50 ms before the end,
   * so a following READY resumes playback.
   */
  fun replay() {
    _player?.let {
      if (it.playbackState == Player.STATE_ENDED) {
        pausedByUser = false
        it.seekTo(it.duration.minus(50))
      }
    }
  }

  /**
   * Does nothing without a player. When not playing, an ended player is retried and rewound to 0;
   * otherwise playback just resumes.
   */
  fun togglePlayPause() {
    val player = _player ?: return

    if (player.isPlaying) {
      pausedByUser = true
      pausePlayer()
      _playbackState.value = PlaybackState.PAUSE
    } else {
      if (pausedByUser) {
        if (_player?.playbackState == Player.STATE_ENDED) {
          _player?.retry()
          _player?.seekTo(0)
          startPlayer()
        } else {
          resumePlayer()
        }

      } else {
        startPlayer()
      }
      // Polling starts after 100 ms; if the player is still buffering then, the task stops and the
      // next READY restarts it, because pausedByUser is now false.
      handler.postDelayed(progressTask, 100)
      pausedByUser = false
      _playbackState.value = PlaybackState.PLAY
    }
  }

  /**
   * Marks the pause as user-made so the READY callback will not resume playback.
   */
  fun pause() {
    pausedByUser = true
    pausePlayer()
    _playbackState.value = PlaybackState.PAUSE
  }
}
