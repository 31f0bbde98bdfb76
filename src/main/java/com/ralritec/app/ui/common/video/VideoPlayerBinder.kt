/*
 * Binds a PlayerViewModel to a video player layout by looking up its controls, sending clicks,
 * taps and seek-bar drags to view-model calls, and drawing the view-model's LiveData into icons,
 * the seek bar, the timer text and a fading cover image. The observers are kept as fields, so
 * addObservers and removeObservers register and unregister the same instances. addObservers reads
 * the fragment's viewLifecycleOwner, so it must run while the fragment's view exists. The init
 * block sizes the player container and sets all listeners once, at construction.
 */
package com.ralritec.app.ui.common.video

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.ViewCompat
import androidx.transition.Fade
import androidx.transition.Transition
import androidx.transition.TransitionManager
import com.google.android.exoplayer2.ui.PlayerView
import com.ralritec.R
import com.ralritec.app.App
import com.ralritec.app.ui.common.actions.DisplayUtils
import com.ralritec.app.ui.common.actions.setOnSingleClickListener
import com.ralritec.app.ui.player.PlaybackState
import com.ralritec.app.ui.player.PlayerViewModel
import com.ralritec.app.ui.player.SeekBarListener
import com.ralritec.app.views.SquareRelativeLayout
import kotlin.math.min

class VideoPlayerBinder(
    val rootView: View,
    val viewModel: PlayerViewModel,
    private val fragment: Fragment
) {
    private val playPauseButton: ImageView = rootView.findViewById(R.id.play_pause)
    private val muteButton: ImageView = rootView.findViewById(R.id.mute)
    private val minMaxButton: ImageView = rootView.findViewById(R.id.min_max_button)
    private val timerText: TextView = rootView.findViewById(R.id.timer)
    private val positionSeekBar: SeekBar = rootView.findViewById(R.id.position_seek_bar)
    private val videoView: PlayerView = rootView.findViewById(R.id.video_view)
    private val coverImage: ImageView = rootView.findViewById(R.id.player_cover_image)
    private val controlsLayout: ConstraintLayout = rootView.findViewById(R.id.controls)
    /**
     * This view is nullable because some layouts may lack it; when it is null, sizing is skipped
     * and fades run on rootView, which must then be a ViewGroup.
     */
    private val playerContainer: SquareRelativeLayout? = rootView.findViewById(R.id.player_container)
    private val fullScreenDialog = FullScreenVideoDialog(fragment, viewModel)

    /**
     * Runs on every loading emission, whatever its value: it attaches the current player, and if
     * autoplay is pending while nothing is playing, it restarts from 0, starts playback and clears
     * the flag, so autoplay fires only once.
     */
    private val playerObserver = Observer<Boolean> {
        videoView.player = viewModel.player
        if (!viewModel.isPlaying && viewModel.isAutoPlay) {
            viewModel.seekTo(0)
            viewModel.togglePlayPause()
            viewModel.setAutoPlay(false)
        }
    }

    /**
     * A true value means muted, so the sound-off icon is shown.
     */
    private val soundObserver = Observer<Boolean> {
        if (it) {
            muteButton.setImageDrawable(AppCompatResources.getDrawable(muteButton.context, R.drawable.ic_video_player_sound_off_white))
        } else {
            muteButton.setImageDrawable(AppCompatResources.getDrawable(muteButton.context, R.drawable.ic_video_player_sound_on_white))
        }
    }

    /**
     * PAUSE and PLAY briefly show a grey icon on the cover and then fade it out. Any other state
     * leaves the replay icon visible without a fade and turns the button into a replay button.
     */
    private val stateObserver = Observer<PlaybackState> {
        when (it) {
            PlaybackState.PAUSE -> {
                coverImage.setImageResource(R.drawable.ic_video_player_pause_grey)
                coverImage.visibility = View.VISIBLE
                fadeOutCover(playerContainer ?: (rootView as ViewGroup))
                playPauseButton.setImageDrawable(AppCompatResources.getDrawable(playPauseButton.context, R.drawable.ic_video_player_play_white))
            }
            PlaybackState.PLAY -> {
                coverImage.setImageResource(R.drawable.ic_video_player_play_grey)
                coverImage.visibility = View.VISIBLE
                fadeOutCover(playerContainer ?: (rootView as ViewGroup))
                playPauseButton.setImageDrawable(AppCompatResources.getDrawable(playPauseButton.context, R.drawable.ic_video_player_pause_white))
            }
            else -> {
                coverImage.setImageResource(R.drawable.ic_video_player_replay_grey)
                coverImage.visibility = View.VISIBLE
                playPauseButton.setImageDrawable(AppCompatResources.getDrawable(playPauseButton.context, R.drawable.ic_video_player_replay_white))
            }
        }
    }

    /**
     * The Long values are narrowed with toInt, so duration and position must both fit in an Int
     * for the seek bar to stay consistent.
     */
    private val durationObserver = Observer<Long> {
        positionSeekBar.max = it.toInt()
    }

    private val positionObserver = Observer<Long> {
        positionSeekBar.progress = it.toInt()
    }

    private val timerObserver = Observer<String> {
        timerText.text = it
    }

    /**
     * A null or false value hides the button with GONE, which frees its layout space.
     */
    private val muteVisibilityObserver = Observer<Boolean> {
        if (it != null && it) muteButton.visibility = View.VISIBLE
        else muteButton.visibility = View.GONE
    }

    init {
        videoView.keepScreenOn = true

        // Caps the height at the shorter screen side; for example, 1080x2340 gives 1080. On
        // tablets, the later block replaces this cap.
        if (playerContainer != null) {
            val size = DisplayUtils.getScreenSize(rootView.context)
            playerContainer.setMaximumHeight(min(size.x, size.y))
        }

        videoView.setKeepContentOnPlayerReset(true)
        coverImage.setOnClickListener { viewModel.togglePlayPause() }
        muteButton.setOnClickListener { viewModel.toggleMute() }
        playPauseButton.setOnClickListener { viewModel.togglePlayPause() }

        minMaxButton.setOnSingleClickListener {
            fullScreenDialog.show(videoView)
        }

        // Returns true, so every touch is consumed. It toggles only on ACTION_UP, so one tap
        // toggles playback once rather than on both down and up.
        videoView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                viewModel.togglePlayPause()
            }

            true
        }

        // Only the onSeek callback is overridden; it forwards the time from SeekBarListener
        // unchanged.
        positionSeekBar.setOnSeekBarChangeListener(object : SeekBarListener() {
            override fun onSeek(time: Int) {
                viewModel.seekTo(time)
            }
        })

        if (playerContainer != null) {
            // On tablets the cap becomes 60% of the screen height; for example, 1600 gives 960. On
            // other devices the controls are instead limited to the feed image width.
            if (App.getInstance().isTabletDevice()) {
                val size = DisplayUtils.getScreenSize(rootView.context)
                playerContainer.setMaximumHeight((size.y * 0.6).toInt())
            } else {
                controlsLayout.maxWidth =
                    rootView.context.resources.getDimensionPixelSize(R.dimen.feed_image_max_width)
            }
        }
    }

    // Fades the cover image out once it has been laid out.
    private fun fadeOutCover(rootView: ViewGroup) {
        val view: View = coverImage
        // The fade starts immediately only when the cover is laid out and no layout is pending.
        // Otherwise it waits for the next layout, so the transition works from measured bounds.
        if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {
            val transition: Transition = Fade()
            transition.setDuration(500L)
            transition.addTarget(view)
            TransitionManager.beginDelayedTransition(rootView, transition)
            view.visibility = View.GONE
        } else {
            view.addOnLayoutChangeListener(TransitionOnLayoutChangeListener(rootView))
        }
    }

    /**
     * Removes itself before fading, so it acts only on the first layout change after registration.
     * Each deferred fadeOutCover call adds a new instance.
     */
    private class TransitionOnLayoutChangeListener internal constructor(private val rootView: ViewGroup) : View.OnLayoutChangeListener {
        override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int,
                                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            view.removeOnLayoutChangeListener(this)
            val transition: Transition = Fade()
            transition.setDuration(500L)
            transition.addTarget(view)
            TransitionManager.beginDelayedTransition(rootView, transition)
            view.visibility = View.GONE
        }
    }

    /**
     * Binding to viewLifecycleOwner stops updates when the fragment's view is destroyed, even if
     * the fragment itself lives on.
     */
    fun addObservers() {
        viewModel.loading.observe(fragment.viewLifecycleOwner, playerObserver)
        viewModel.mutedState.observe(fragment.viewLifecycleOwner, soundObserver)
        viewModel.playbackState.observe(fragment.viewLifecycleOwner, stateObserver)
        viewModel.duration.observe(fragment.viewLifecycleOwner, durationObserver)
        viewModel.position.observe(fragment.viewLifecycleOwner, positionObserver)
        viewModel.timeText.observe(fragment.viewLifecycleOwner, timerObserver)
        viewModel.hasAudio.observe(fragment.viewLifecycleOwner, muteVisibilityObserver)
    }

    /**
     * Removes the exact instances added in addObservers. LiveData ignores removal of an observer
     * that was never added, so calling this before addObservers does nothing.
     */
    fun removeObservers() {
        viewModel.loading.removeObserver(playerObserver)
        viewModel.mutedState.removeObserver(soundObserver)
        viewModel.playbackState.removeObserver(stateObserver)
        viewModel.duration.removeObserver(durationObserver)
        viewModel.position.removeObserver(positionObserver)
        viewModel.timeText.removeObserver(timerObserver)
        viewModel.hasAudio.removeObserver(muteVisibilityObserver)
    }
}
