/*
 * Extends the base player with video-page behaviour. startPlayback resolves trackInfo to a source
 * (a finished download first, otherwise the API's files) and loads it at the resume point, then
 * fetches its chapters; live videos go to a live stream manager instead. The player listens to
 * itself, relaying base events to its own listeners and feeding progress into the chapter slider.
 * release disposes the pending lookup, chapter job and live manager before the base release.
 */
package tv.vhx.video.playback

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SliderState
import com.valrebex.player.controls.VimeoPlayerControls
import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.core.VimeoVideoPlayerListener
import com.valrebex.player.live.VHXLiveStreamManager
import com.valrebex.player.live.loadVHXLiveVideo
import com.valrebex.player.ott.api.OttClient
import com.valrebex.player.vhx.model.VHXVideoInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.branded.brandedProductApiClient
import tv.vhx.video.player.Chapter
import tv.vhx.video.player.chapterSeekBar

/**
 * The app's player: plays [trackInfo] (its files asked from the API, live videos through [VHXLiveStreamManager])
 * from its resume point, and stores the resume point whenever playback pauses or the player is released.
 */
@OptIn(ExperimentalMaterial3Api::class)
class VHXVideoPlayer(context: Context) : VimeoVideoPlayer(context), VimeoVideoPlayerListener {

    /**
     * onPlaybackStarted also fires when a live event has not begun, and onPlaybackReset fires only
     * from release.
     */
    interface VHXVideoPlayerListener {
        fun onPlaybackStarted()
        fun onPlaybackPause()
        fun onPlaybackPlay()
        fun onPlaybackCompleted()
        fun onPlaybackReset()
        fun onError(throwable: Throwable?)
    }

    /**
     * Must be set before startPlayback: its trackID decides whether the loaded video can be
     * reused, and its videoDuration places the chapters.
     */
    var trackInfo: TrackInfo = TrackInfo()

    private val vhxListeners = mutableListOf<VHXVideoPlayerListener>()
    /**
     * The pending source lookup; it is disposed before a new one starts and on release, so a late
     * answer cannot load another video.
     */
    private var request: Disposable? = null
    private var liveStreamManager: VHXLiveStreamManager? = null
    private var chaptersJob: Job? = null
    private var chapters: List<Chapter> = emptyList()
    /**
     * Shared with the chapter slider: progress writes the played fraction (0 to 1) here, and
     * letting go of the slider seeks from it.
     */
    private val chapterState = SliderState()
    /**
     * True while a finger presses or drags the slider, so progress updates stop overwriting the
     * user's position.
     */
    private var chapterHeld = false

    /** New controls get the chapter slider (when the video has chapters) in place of their plain seek bar. */
    override var controls: VimeoPlayerControls?
        get() = super.controls
        set(value) {
            super.controls = value
            showChapters()
        }

    private fun loadChapters(videoId: Long) {
        // Only the latest video's chapters are fetched; a failed fetch leaves no chapters rather
        // than raising an error.
        chaptersJob?.cancel()
        chaptersJob = MainScope().launch {
            chapters = runCatching { VimeoOTTApiClient.brandedProductApiClient.video(videoId).chapters().chapters }.getOrDefault(emptyList())
            showChapters()
        }
    }

    private fun showChapters() {
        val controls = controls ?: return
        // The tag check means a second call for the same controls adds nothing.
        if (chapters.isEmpty() || controls.findViewWithTag<View>(CHAPTERS_TAG) != null) return
        // Chapters start at the API's timecodes, so they are placed over the API's duration of the video.
        val durationMillis = (trackInfo.videoDuration * 1000).takeIf { it > 0 } ?: duration
        controls.removeView(controls.seekBar)
        controls.addView(chapterSeekBar(context, this, chapterState, chapters, durationMillis) { chapterHeld = it }.apply { tag = CHAPTERS_TAG },
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    init {
        addVideoPlayerListener(this)
    }

    fun addListener(listener: VHXVideoPlayerListener) { if (listener !in vhxListeners) vhxListeners += listener }

    fun removeListener(listener: VHXVideoPlayerListener) { vhxListeners -= listener }

    private fun notify(event: VHXVideoPlayerListener.() -> Unit) = vhxListeners.toList().forEach(event)

    /** Plays the loaded video, or first asks the API for [trackInfo]'s files; a completed download plays its local file. */
    override fun startPlayback() {
        // The same video is already loaded, so it resumes without a new lookup.
        if (playbackInfo?.videoId == trackInfo.trackID) return super.startPlayback()
        request?.dispose()
        // A download is used only when it is complete and has a path; otherwise, or on a storage
        // error, the lookup falls through to the API's video info.
        request = VimeoOTTApiClient.offlineContentApi[trackInfo.trackID].filter { it.isCompleted && it.path != null }.onErrorComplete()
            .map { VHXVideoInfo(it.id, embedded = VHXVideoInfo.Embedded(listOf(VHXVideoInfo.File(links = VHXVideoInfo.Links(VHXVideoInfo.Link(it.path)))))) }
            .switchIfEmpty(OttClient.instance.videoInfo(trackInfo.trackID))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ info ->
                if (info.isLive) {
                    // The live manager starts playback once the stream is live.
                    liveStreamManager?.destroy()
                    liveStreamManager = loadVHXLiveVideo(info, messageHandler = ::onLiveEvent)
                } else {
                    loadVideo(info.playbackInfoBuilder.apply {
                        // Starts at the resume point; the subtitles from trackInfo replace the
                        // API's subtitles only when there are some.
                        initialTime = trackInfo.playState
                        if (trackInfo.subtitles.isNotEmpty()) subtitles = trackInfo.subtitles
                    }.build())
                    super.startPlayback()
                    loadChapters(info.id)
                }
            }, { error -> notify { onError(error) } })
    }

    private fun onLiveEvent(event: VHXLiveStreamManager.LiveEvent) {
        when (event) {
            is VHXLiveStreamManager.LiveEvent.NotStarted -> {
                controls?.showLiveMessage(controls?.config?.liveEventNotStarted.orEmpty())
                // Reported as started even though no stream is playing yet.
                notify { onPlaybackStarted() }
            }
            is VHXLiveStreamManager.LiveEvent.Ready -> controls?.hideLiveMessage()
            is VHXLiveStreamManager.LiveEvent.Ended -> controls?.showLiveMessage(controls?.config?.liveEventEnded.orEmpty())
            is VHXLiveStreamManager.LiveEvent.NoFileFound -> notify { onError(event.error) }
            is VHXLiveStreamManager.LiveEvent.PlaybackError -> notify { onError(event.error) }
            is VHXLiveStreamManager.LiveEvent.Disconnected -> Unit
        }
    }

    /** Stores the current position as the video's resume point, on the device and for the signed-in viewer on the server. */
    private fun saveResumePoint() {
        // Live videos and videos without a URL keep no resume point.
        val info = playbackInfo?.takeIf { !it.isLive && it.url != null } ?: return
        // Worked example: a position of 125,400 ms saves 125 s, since integer division truncates;
        // a player duration of 0 falls back to trackInfo.videoDuration.
        val seconds = currentPosition / 1000
        val durationSeconds = (duration / 1000).takeIf { it > 0 } ?: trackInfo.videoDuration
        // Both saves run on the IO scheduler without being awaited, and their failures are only
        // printed.
        VimeoOTTApiClient.brandedProductApiClient.video(info.videoId).updatePlayState(seconds, durationSeconds)
            .subscribeOn(Schedulers.io()).subscribe({}, Throwable::printStackTrace)
        // The second save needs a user id and a signed-in session; otherwise only updatePlayState
        // runs.
        VHXApplication.preferences.userId?.takeIf { VHXApplication.preferences.isLoggedIn }?.let { userId ->
            OttClient.instance.savePlayState(userId, info.videoId, seconds).subscribeOn(Schedulers.io()).subscribe({}, Throwable::printStackTrace)
        }
    }

    override fun pause() {
        // Read before pausing, since isPlaying is false afterwards; pausing a player that is
        // already paused saves nothing.
        val wasPlaying = isPlaying()
        super.pause()
        if (wasPlaying) saveResumePoint()
    }

    override fun release() {
        // Saved before the base release, while the position can still be read.
        if (isPlaying()) saveResumePoint()
        request?.dispose()
        chaptersJob?.cancel()
        liveStreamManager?.destroy()
        // Listeners hear the reset before they are dropped, so none of them hears any later event.
        notify { onPlaybackReset() }
        vhxListeners.clear()
        super.release()
    }

    override fun onVideoPlayerStarted() = notify { onPlaybackStarted() }
    override fun onVideoPlayerResumed() = notify { onPlaybackPlay() }
    override fun onVideoPlayerPaused() = notify { onPlaybackPause() }
    override fun onVideoPlayerFinished() {
        saveResumePoint()
        notify { onPlaybackCompleted() }
    }
    override fun onVideoPlayerError(exception: Exception) = notify { onError(exception) }
    override fun onVideoLoaded() {}
    override fun onLoadingVideo() {}
    override fun onTracksLoaded() {}
    override fun onVideoPlayerStartedBuffering() {}
    override fun onVideoPlayerFinishedBuffering() {}
    override fun onVideoPlayerProgress(currentTimecode: Long) {
        // Worked example: 30,000 of 120,000 ms sets 0.25; the update is skipped while the slider
        // is held or while the duration is still 0.
        if (duration > 0 && !chapterHeld) chapterState.value = (currentTimecode.toFloat() / duration).coerceIn(0f, 1f)
    }
    override fun onVideoPlayerSeeked(newTimecode: Long) {}
    override fun onSubtitleTrackChanged(currentSubtitleTrackIndex: Int) {}
    override fun onCastStateChanged(isCasting: Boolean) {}
    override fun onFullscreenStateChanged(isFullscreen: Boolean) {}

    companion object {
        private const val CHAPTERS_TAG = "chapters"
    }
}
