/*
 * Restores inline playback when the fullscreen dialog is dismissed, in two phases. onDismiss
 * unregisters the dialog from the fragment lifecycle and posts a DismissRunnable to the inline
 * PlayerView. That runnable later calls run. run moves the shared player from the fullscreen view
 * back to the inline view, replays, passes false to onPlaybackEnabled, and removes the eight
 * LiveData observers that FullScreenVideoDialog.show registered.
 */
package com.ralritec.app.ui.common.video

import android.content.DialogInterface
import androidx.lifecycle.Observer
import com.google.android.exoplayer2.ui.PlayerView
import com.ralritec.app.ui.player.PlaybackState

internal class DismissListener(owner: FullScreenVideoDialog, playerView: PlayerView, videoPlayer: PlayerView, loadingObserver: Observer<Boolean>, muteObserver: Observer<Boolean>, stateObserver: Observer<PlaybackState>, positionObserver: Observer<Long>, timerObserver: Observer<String>, hasAudioObserver: Observer<Boolean>, durationObserver: Observer<Long>, progressObserver: Observer<Int>) : DialogInterface.OnDismissListener {

    private val owner = owner

    private val playerView = playerView

    private val videoPlayer = videoPlayer

    private val loadingObserver = loadingObserver

    private val muteObserver = muteObserver

    private val stateObserver = stateObserver

    private val positionObserver = positionObserver

    private val timerObserver = timerObserver

    private val hasAudioObserver = hasAudioObserver

    private val durationObserver = durationObserver

    private val progressObserver = progressObserver

    /**
     * Removing the lifecycle observer first stops a later fragment PAUSE or DESTROY from reaching
     * the dismissed dialog's handlers.
     */
    override fun onDismiss(dialogInterface: DialogInterface?) {
        this.owner.fragment.lifecycle.removeObserver(this.owner)
        this.playerView.post(DismissRunnable(this))
    }

    fun run() {
        // This is the reverse of the switch made by the loading observer in show; player!! throws
        // if the view model has no player by now.
        PlayerView.switchTargetView(this.owner.viewModel.player!!, this.videoPlayer, this.playerView)
        this.owner.viewModel.replay()
        this.owner.viewModel.onPlaybackEnabled(false)
        // Each remove must get the same instance that show passed to observe, or the original
        // stays registered.
        this.owner.viewModel.loading.removeObserver(this.loadingObserver)
        this.owner.viewModel.mutedState.removeObserver(this.muteObserver)
        this.owner.viewModel.playbackState.removeObserver(this.stateObserver)
        this.owner.viewModel.position.removeObserver(this.positionObserver)
        this.owner.viewModel.timeText.removeObserver(this.timerObserver)
        this.owner.viewModel.hasAudio.removeObserver(this.hasAudioObserver)
        this.owner.viewModel.duration.removeObserver(this.durationObserver)
        this.owner.viewModel.progress.removeObserver(this.progressObserver)
    }
}
