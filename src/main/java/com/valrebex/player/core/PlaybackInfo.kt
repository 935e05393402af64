package com.valrebex.player.core

import com.google.android.exoplayer2.drm.MediaDrmCallback

/** What the player plays: the stream [url], where to start ([initialTime], seconds) and the text tracks. */
data class PlaybackInfo(
    val videoId: Long,
    val url: String?,
    var initialTime: Long = 0L,
    val isLive: Boolean = false,
    val subtitles: List<Subtitle> = emptyList(),
    val mediaDrmCallback: MediaDrmCallback? = null
) {
    class Builder(private val videoId: Long, private val url: String?, private val isLive: Boolean) {
        var initialTime: Long = 0L
        var subtitles: List<Subtitle> = emptyList()
        fun build() = PlaybackInfo(videoId, url, initialTime, isLive, subtitles)
    }
}
