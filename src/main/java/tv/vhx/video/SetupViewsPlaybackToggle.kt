/*
 * Playback toggle that clears any error, then, in this order of priority, disconnects from
 * Chromecast, starts the player, retries buffering, or reloads the stored playback info.
 */
package tv.vhx.video

class SetupViewsPlaybackToggle(private val fragment: VideoDetailFragment) : () -> Unit {
  override fun invoke() {
    fragment.hideErrorMessage()

    // A timeout error skips both the fresh start and the retry, so the video is fully reloaded.
    val failed = fragment.video_error_view?.getErrorType() == VideoErrorView.ErrorType.TIMEOUT
    if (fragment.isConnectedToChromecast()) {
      fragment.castManager?.disconnect()
    } else if (!fragment.started && !failed) {
      fragment.startPlayer()
    } else {
      if (fragment.player?.playbackInfo?.url != null && !failed) { // deciding to retry buffering vs reloading video
        fragment.player?.retry()
      } else {
        fragment.started = false
        fragment.player?.playbackInfo?.let {
          fragment.player?.loadVideo(it)
          fragment.player?.startPlayback()
          // The timeout runnable is posted only for videos known not to be live, because a null
          // video counts as live.
          fragment.timeoutHandler.takeUnless { fragment.video?.isLiveStream ?: true }?.postDelayed(SetupViewsTimeoutRunnable(this), fragment.startPlaybackTimeout)
        }
      }
    }
  }
}
