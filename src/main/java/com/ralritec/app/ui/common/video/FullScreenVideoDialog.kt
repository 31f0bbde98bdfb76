/*
 * Shows a fullscreen dialog that borrows the shared player from an inline PlayerView and drives
 * its own controls from PlayerViewModel LiveData. The constructor registers the object on the
 * fragment lifecycle, so a fragment pause pauses the video and fragment destroy dismisses a
 * showing dialog. show takes the inline PlayerView, inflates the layout, wires clicks to view
 * model actions and builds one observer per LiveData stream. It hands those observers and both
 * PlayerViews to a DismissListener, then starts observing and shows the dialog. The player moves
 * only when the loading stream emits, and DismissListener moves it back and removes the observers.
 */
package com.ralritec.app.ui.common.video

import android.app.Dialog
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import androidx.transition.TransitionManager
import androidx.core.view.ViewCompat
import androidx.transition.Fade
import com.google.android.exoplayer2.ui.PlayerView
import com.ralritec.R
import com.ralritec.app.ui.player.PlaybackState
import com.ralritec.app.ui.player.PlayerViewModel
import com.ralritec.app.ui.player.SeekBarListener

/**
 * Full-screen [Dialog] with a second [PlayerView] that takes over the shared player while it is shown.
 * Lifecycle-aware: pauses video on fragment PAUSE, dismisses the dialog on fragment DESTROY.
 *
 * The dismiss listener moves the player back onto the inline [PlayerView] and removes the
 * LiveData observers registered in [show].
 */
class FullScreenVideoDialog(
    val fragment: Fragment,
    val viewModel: PlayerViewModel
) : LifecycleObserver {

    /**
     * Created eagerly, so requireContext needs the fragment attached when this object is
     * constructed.
     */
    private val dialog =
        Dialog(fragment.requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen)

    init {
        // Registered at construction, whether or not show is ever called.
        fragment.lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private fun onPause() {
        viewModel.pause()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private fun onDestroy() {
        // The dismiss listener also removes this observer; removing one that is already gone does
        // nothing.
        fragment.lifecycle.removeObserver(this)
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }

    fun show(playerView: PlayerView) {
        // DismissListener.run later passes false to reverse this.
        viewModel.onPlaybackEnabled(true)
        val contentView =
            LayoutInflater.from(fragment.requireContext())
                .inflate(R.layout.dialog_video_fullscreen, null) as RelativeLayout
        // Inflated with a null parent, so the full-window params passed here set the layout's
        // size.
        dialog.addContentView(contentView, ViewGroup.LayoutParams(-1, -1))
        // Both -1 values are MATCH_PARENT.
        val root = contentView.findViewById<RelativeLayout>(R.id.player_container)
        val playPause = contentView.findViewById<ImageView>(R.id.play_pause)
        val positionBar = contentView.findViewById<SeekBar>(R.id.position_seek_bar)
        val videoPlayer = contentView.findViewById<PlayerView>(R.id.video_player)
        val mute = contentView.findViewById<ImageView>(R.id.mute)
        val minMax = contentView.findViewById<ImageView>(R.id.min_max_button)
        val timer = contentView.findViewById<TextView>(R.id.timer)
        val coverImage = contentView.findViewById<ImageView>(R.id.player_cover_image)

        // Keeps the screen awake while this view is attached and keeps the last frame visible if
        // the player is reset.
        videoPlayer.setKeepScreenOn(true)
        videoPlayer.setKeepContentOnPlayerReset(true)
        // Raised above its siblings so it draws over and receives touches before overlapping
        // views.
        positionBar.bringToFront()
        // Seeded from the current LiveData values so the bar is correct before the first emission;
        // a null value falls back to 0.
        positionBar.max = viewModel.duration.value?.toInt() ?: 0
        positionBar.progress = viewModel.position.value?.toInt() ?: 0

        mute.setOnClickListener { viewModel.toggleMute() }
        playPause.setOnClickListener { viewModel.togglePlayPause() }
        // This button only dismisses; putting the player back inline is left to the dismiss
        // listener.
        minMax.setOnClickListener { dialog.dismiss() }
        coverImage.setOnClickListener { viewModel.togglePlayPause() }
        // Toggles once per completed touch, on ACTION_UP; returning true consumes every event, so
        // the PlayerView's own touch handling never sees them.
        videoPlayer.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                viewModel.togglePlayPause()
            }
            true
        }
        positionBar.setOnSeekBarChangeListener(object : SeekBarListener() {
            override fun onSeek(progress: Int) {
                // The progress value goes straight to seekTo, on the same scale the duration and
                // position observers write to the bar.
                viewModel.seekTo(progress)
            }
        })

        // Moves the shared player onto the fullscreen PlayerView and shows the player container.
        val loadingObserver = Observer { _: Boolean ->
            PlayerView.switchTargetView(viewModel.player!!, playerView, videoPlayer)
            // The emitted value is ignored, so every loading emission, whether true or false,
            // switches the view and replays.
            viewModel.replay()
            // The container becomes visible only once the player is on the fullscreen view.
            root.visibility = View.VISIBLE
        }
        val muteObserver = MuteObserver(mute, this)

        // PAUSE and PLAY show a cover icon and then fade it out, while any other state leaves the
        // replay cover showing.
        val stateObserver = Observer<PlaybackState> { state ->
            when (state) {
                PlaybackState.PAUSE -> {
                    coverImage.setImageResource(R.drawable.ic_video_player_pause_grey)
                    coverImage.setVisibility(View.VISIBLE)
                    // The cover is made visible first so that hideWithTransition has something to
                    // fade to GONE.
                    hideWithTransition(coverImage, root)
                    playPause.setImageDrawable(AppCompatResources.getDrawable(playPause.getContext(), R.drawable.ic_video_player_play_white))
                }
                PlaybackState.PLAY -> {
                    coverImage.setImageResource(R.drawable.ic_video_player_play_grey)
                    coverImage.setVisibility(View.VISIBLE)
                    hideWithTransition(coverImage, root)
                    playPause.setImageDrawable(AppCompatResources.getDrawable(playPause.getContext(), R.drawable.ic_video_player_pause_white))
                }
                else -> {
                    // No fade here, so the replay cover stays until a later PAUSE or PLAY hides it
                    // or a tap toggles playback.
                    coverImage.setImageResource(R.drawable.ic_video_player_replay_grey)
                    coverImage.setVisibility(View.VISIBLE)
                    playPause.setImageDrawable(AppCompatResources.getDrawable(playPause.getContext(), R.drawable.ic_video_player_replay_white))
                }
            }
        }
        val positionObserver = PositionObserver(positionBar)
        val timerObserver = TimerObserver(timer)
        val muteVisibilityObserver = MuteVisibilityObserver(mute)
        val durationObserver = DurationObserver(positionBar)
        // Any progress emission, whatever its value, dismisses a showing dialog; the isShowing
        // check ignores a value delivered during observe, which comes before dialog.show.
        val progressObserver = Observer { _: Int ->
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        }

        // Dismiss listener restores the shared player back to the inline PlayerView and unregisters
        // all the LiveData observers that were bound to this dialog's views, posted to the inline PlayerView.
        dialog.setOnDismissListener(
            DismissListener(
                this,
                playerView,
                videoPlayer,
                loadingObserver,
                muteObserver,
                stateObserver,
                positionObserver,
                timerObserver,
                muteVisibilityObserver,
                durationObserver,
                progressObserver
            )
        )

        // Bound to the fragment's view lifecycle, so these observers stop when the fragment view
        // is destroyed; viewLifecycleOwner throws if the fragment has no view.
        viewModel.loading.observe(this.fragment.viewLifecycleOwner, loadingObserver)
        viewModel.mutedState.observe(this.fragment.viewLifecycleOwner, muteObserver)
        viewModel.playbackState.observe(this.fragment.viewLifecycleOwner, stateObserver)
        viewModel.position.observe(this.fragment.viewLifecycleOwner, positionObserver)
        viewModel.timeText.observe(this.fragment.viewLifecycleOwner, timerObserver)
        viewModel.hasAudio.observe(this.fragment.viewLifecycleOwner, muteVisibilityObserver)
        viewModel.duration.observe(this.fragment.viewLifecycleOwner, durationObserver)
        viewModel.progress.observe(this.fragment.viewLifecycleOwner, progressObserver)
        // Shown last, so any value that observe delivers at once finds the dialog not yet showing.
        dialog.show()
    }

    private fun hideWithTransition(view: View, viewGroup: ViewGroup) {
        if (!ViewCompat.isLaidOut(view) || view.isLayoutRequested) {
            // If the view isn't laid out yet, fall back to an OnLayoutChange listener and run the
            // transition once it is.
            view.addOnLayoutChangeListener(HideOnLayoutListener(viewGroup))
            return
        }
        // The 500 ms fade targets only this view, so other changes in viewGroup during the same
        // frame are not animated by it.
        val transition = Fade()
        transition.duration = 500
        transition.addTarget(view)
        TransitionManager.beginDelayedTransition(viewGroup, transition)
        // The visibility change made after beginDelayedTransition is what the transition captures
        // and animates.
        view.visibility = View.GONE
    }
}
