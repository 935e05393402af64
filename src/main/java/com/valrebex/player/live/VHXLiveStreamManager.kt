/*
 * Drives a VHX live stream: loadVHXVideo checks the live status and then either starts playback,
 * reports an end, or polls with VHXLiveVideoStatusTask until the status changes. Each poll result
 * goes back into loadVHXVideo, or, when polling began after playback finished, may end in Ended.
 * The player's finish and error callbacks restart polling, and every outcome reaches the caller as
 * a LiveEvent posted to the main thread. Only one status task is kept at a time; destroy stops it
 * and unregisters the listener.
 */
package com.valrebex.player.live

import android.os.Handler
import android.os.Looper
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.core.VimeoVideoPlayerListener
import com.valrebex.player.vhx.model.VHXVideoInfo

class VHXLiveStreamManager(
        private val vimeoVideoPlayer: VimeoVideoPlayer,
        private val messageHandler: ((LiveEvent) -> Unit)? = null) : VimeoVideoPlayerListener {

    sealed class LiveEvent {
        class Ready : LiveEvent()
        class Ended : LiveEvent()
        class Disconnected : LiveEvent()
        class NotStarted : LiveEvent()
        class NoFileFound(val liveStatus: VHXVideoInfo.LiveStatus, val error: Exception) : LiveEvent()
        class PlaybackError(val liveStatus: VHXVideoInfo.LiveStatus?, val error: Exception) : LiveEvent()
    }

    /**
     * When set, this builds the PlaybackInfo handed to updateVideo; when null, the video's own
     * playbackInfoBuilder is used.
     */
    var onBuildingPlaybackInfo: ((VHXVideoInfo) -> PlaybackInfo)? = null
    private var videoInfo: VHXVideoInfo? = null
    private var currentTask: VHXLiveVideoStatusTask? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun loadVHXVideo(videoInfo: VHXVideoInfo) {
        this.videoInfo = videoInfo
        if (videoInfo.liveStatus == VHXVideoInfo.LiveStatus.PENDING) {
            dispatchEvent(LiveEvent.NotStarted())
            startTrackingStatus()
        } else if (videoInfo.liveStatus == VHXVideoInfo.LiveStatus.DISCONNECTED
                || videoInfo.allVideoQualities.isEmpty()) {
            // Reached when the status is DISCONNECTED or no qualities exist; an ENDED video
            // without qualities is reported as NoFileFound and is not polled again.
            if (videoInfo.liveStatus == VHXVideoInfo.LiveStatus.ENDED) {
                dispatchEvent(LiveEvent.NoFileFound(videoInfo.liveStatus, VHXLiveStreamPlaybackFailedException()))
            } else  {
                dispatchEvent(LiveEvent.Disconnected())
                startTrackingStatus()
            }
        } else {
            dispatchEvent(LiveEvent.Ready())
            vimeoVideoPlayer.updateVideo(onBuildingPlaybackInfo?.invoke(videoInfo) ?: videoInfo.playbackInfoBuilder.build())
        }
    }

    private fun startTrackingStatus(autoplayEndedLive: Boolean = true) {
        val info = videoInfo ?: return
        // Stops any earlier poll so that only one task delivers results.
        currentTask?.stop()
        currentTask = VHXLiveVideoStatusTask(info) { result ->
            if (result is VHXLiveVideoStatusTask.Result.Success) {
                // After a finished playback, any status other than STARTED, PENDING included, ends
                // the stream instead of reloading it.
                if (!autoplayEndedLive && result.vhxVideoInfo.liveStatus != VHXVideoInfo.LiveStatus.STARTED) {
                    dispatchEvent(LiveEvent.Ended())
                } else {
                    loadVHXVideo(result.vhxVideoInfo)
                }
            } else if (result is VHXLiveVideoStatusTask.Result.Failure) {
                // Reports the status captured when polling began, not a freshly fetched one.
                dispatchEvent(LiveEvent.NoFileFound(info.liveStatus, VHXLiveStreamPlaybackFailedException(cause = result.throwable)))
            }
        }.apply {
            start()
        }
    }

    fun destroy() {
        vimeoVideoPlayer.removeVideoPlayerListener(this)
        currentTask?.stop()
    }

    override fun onVideoPlayerStarted() {
        vimeoVideoPlayer.seekToDefaultPosition()
    }

    override fun onVideoPlayerResumed() {
        vimeoVideoPlayer.seekToDefaultPosition()
    }

    /**
     * Playback ending while the status is not ENDED is treated as a drop, and polling then runs
     * with autoplay of ended lives turned off.
     */
    override fun onVideoPlayerFinished() {
        if (videoInfo?.liveStatus == VHXVideoInfo.LiveStatus.ENDED) {
            dispatchEvent(LiveEvent.Ended())
        } else {
            dispatchEvent(LiveEvent.Disconnected())
            startTrackingStatus(false)
        }
    }

    override fun onVideoPlayerError(exception: Exception) {
        // Polling resumes only for STARTED or DISCONNECTED, but the PlaybackError event is sent in
        // every case.
        if (videoInfo?.liveStatus in setOf(VHXVideoInfo.LiveStatus.STARTED, VHXVideoInfo.LiveStatus.DISCONNECTED)) {
            startTrackingStatus()
        }
        dispatchEvent(LiveEvent.PlaybackError(videoInfo?.liveStatus, exception))
    }

    /**
     * Posts to the main looper so the handler always runs on the main thread; with no handler the
     * event is dropped. Returns whether the post was queued.
     */
    private fun dispatchEvent(liveEvent: LiveEvent): Boolean {
        return mainHandler.post {
            messageHandler?.invoke(liveEvent)
        }
    }

    override fun onVideoLoaded() {}
    override fun onLoadingVideo() {}
    override fun onTracksLoaded() {}
    override fun onVideoPlayerStartedBuffering() {}
    override fun onVideoPlayerFinishedBuffering() {}
    override fun onVideoPlayerPaused() {}
    override fun onVideoPlayerProgress(currentTimecode: Long) {}
    override fun onVideoPlayerSeeked(newTimecode: Long) {}
    override fun onSubtitleTrackChanged(currentSubtitleTrackIndex: Int) {}
    override fun onCastStateChanged(isCasting: Boolean) {}
    override fun onFullscreenStateChanged(isFullscreen: Boolean) {}
}
