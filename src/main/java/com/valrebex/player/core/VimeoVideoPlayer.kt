package com.valrebex.player.core

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.IgnoringMissingSegmentsDataSourceFactory
import com.google.android.exoplayer2.util.MimeTypes
import com.valrebex.player.controls.VimeoPlayerControls

/** A video player on ExoPlayer: loads a [PlaybackInfo], plays, pauses and reports to its listeners. */
open class VimeoVideoPlayer(val context: Context) {

    val exoPlayer: ExoPlayer = ExoPlayer.Builder(context)
        .setMediaSourceFactory(DefaultMediaSourceFactory(IgnoringMissingSegmentsDataSourceFactory(context, null, DefaultDataSource.Factory(context))))
        .build()

    /** The view showing the picture; the controls sit on top of it. */
    val playerView: StyledPlayerView = StyledPlayerView(context).apply {
        useController = false
        player = exoPlayer
    }

    var playbackInfo: PlaybackInfo? = null
        private set

    open var controls: VimeoPlayerControls? = null
        set(value) {
            field?.let { old -> playerView.removeView(old); removeVideoPlayerListener(old) }
            field = value
            value?.let { playerView.addView(it); addVideoPlayerListener(it) }
        }

    var fullscreenBehavior: FullscreenBehavior? = null

    private val listeners = mutableListOf<VimeoVideoPlayerListener>()
    private val adListeners = mutableListOf<VimeoVideoPlayerAdListener>()
    private val handler = Handler(Looper.getMainLooper())
    private var started = false

    private val progress = object : Runnable {
        override fun run() {
            dispatch { onVideoPlayerProgress(exoPlayer.currentPosition) }
            handler.postDelayed(this, PROGRESS_INTERVAL)
        }
    }

    init {
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_BUFFERING -> dispatch { onVideoPlayerStartedBuffering() }
                    Player.STATE_READY -> dispatch { onVideoPlayerFinishedBuffering() }
                    Player.STATE_ENDED -> { handler.removeCallbacks(progress); dispatch { onVideoPlayerFinished() } }
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                handler.removeCallbacks(progress)
                if (isPlaying) handler.post(progress)
                if (isPlaying && !started) {
                    started = true
                    dispatch { onVideoPlayerStarted() }
                }
            }

            // Paused and resumed by a request, not while buffering or seeking.
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                if (!started || exoPlayer.playbackState == Player.STATE_ENDED) return
                if (playWhenReady) dispatch { onVideoPlayerResumed() } else dispatch { onVideoPlayerPaused() }
            }

            override fun onTracksChanged(tracks: com.google.android.exoplayer2.Tracks) = dispatch { onTracksLoaded() }

            override fun onPlayerError(error: PlaybackException) = dispatch { onVideoPlayerError(error) }
        })
    }

    fun addVideoPlayerListener(listener: VimeoVideoPlayerListener) { if (listener !in listeners) listeners += listener }

    fun removeVideoPlayerListener(listener: VimeoVideoPlayerListener) { listeners -= listener }

    fun removeVideoPlayerAdListener(listener: VimeoVideoPlayerAdListener) { adListeners -= listener }

    protected fun dispatch(event: VimeoVideoPlayerListener.() -> Unit) = listeners.toList().forEach(event)

    /** Prepares [info] without starting it. */
    open fun loadVideo(info: PlaybackInfo) {
        playbackInfo = info
        started = false
        dispatch { onLoadingVideo() }
        val url = info.url ?: return
        val subtitles = info.subtitles.mapNotNull { subtitle ->
            subtitle.url?.let {
                MediaItem.SubtitleConfiguration.Builder(Uri.parse(it)).setMimeType(MimeTypes.TEXT_VTT)
                    .setLanguage(subtitle.language).setLabel(subtitle.label).build()
            }
        }
        val item = MediaItem.Builder().setUri(url).setMediaId(info.videoId.toString()).setSubtitleConfigurations(subtitles)
            .apply { if (url.contains(".m3u8")) setMimeType(MimeTypes.APPLICATION_M3U8) }.build()
        if (info.isLive) exoPlayer.setMediaItem(item) else exoPlayer.setMediaItem(item, info.initialTime * 1000)
        exoPlayer.prepare()
        dispatch { onVideoLoaded() }
    }

    /** Replaces the stream (a live event that started) and plays it. */
    fun updateVideo(info: PlaybackInfo) {
        loadVideo(info)
        play()
    }

    open fun startPlayback() {
        if (exoPlayer.playbackState == Player.STATE_ENDED) exoPlayer.seekTo((playbackInfo?.initialTime ?: 0L) * 1000)
        play()
    }

    /** A video that played to its end starts again from the beginning. */
    open fun play() {
        if (exoPlayer.playbackState == Player.STATE_ENDED) exoPlayer.seekToDefaultPosition()
        exoPlayer.playWhenReady = true
    }

    open fun pause() {
        exoPlayer.playWhenReady = false
    }

    fun isPlaying(): Boolean = exoPlayer.playWhenReady && exoPlayer.playbackState != Player.STATE_ENDED

    fun isDisplayingAd(): Boolean = exoPlayer.isPlayingAd

    fun isCasting(): Boolean = false

    fun retry() = exoPlayer.prepare()

    /** Position in milliseconds. */
    val currentPosition: Long get() = exoPlayer.currentPosition

    val duration: Long get() = exoPlayer.duration.takeIf { it != C.TIME_UNSET } ?: 0L

    fun seekTo(positionMs: Long) {
        exoPlayer.seekTo(positionMs)
        dispatch { onVideoPlayerSeeked(positionMs) }
    }

    fun seekToDefaultPosition() = exoPlayer.seekToDefaultPosition()

    fun enterFullscreen() = fullscreenBehavior?.enterFullscreen()

    fun toggleFullscreen() = fullscreenBehavior?.toggleFullscreen()

    open fun release() {
        handler.removeCallbacks(progress)
        controls = null
        listeners.clear()
        exoPlayer.release()
        (playerView.parent as? android.view.ViewGroup)?.removeView(playerView)
    }

    companion object {
        private const val PROGRESS_INTERVAL = 500L
    }
}
