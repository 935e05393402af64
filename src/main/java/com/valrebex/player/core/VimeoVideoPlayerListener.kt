package com.valrebex.player.core

/** Playback events of a [VimeoVideoPlayer]. */
interface VimeoVideoPlayerListener {
    fun onVideoLoaded()
    fun onLoadingVideo()
    fun onTracksLoaded()
    fun onVideoPlayerStarted()
    fun onVideoPlayerResumed()
    fun onVideoPlayerStartedBuffering()
    fun onVideoPlayerFinishedBuffering()
    fun onVideoPlayerPaused()
    fun onVideoPlayerProgress(currentTimecode: Long)
    fun onVideoPlayerSeeked(newTimecode: Long)
    fun onVideoPlayerFinished()
    fun onVideoPlayerError(exception: Exception)
    fun onSubtitleTrackChanged(currentSubtitleTrackIndex: Int)
    fun onCastStateChanged(isCasting: Boolean)
    fun onFullscreenStateChanged(isFullscreen: Boolean)
}

/** Ad events of a [VimeoVideoPlayer] (this player plays no ads). */
interface VimeoVideoPlayerAdListener
