package tv.vhx.video.playback

import com.valrebex.player.core.Subtitle

/** The video the player is asked to play, as the video page knows it ([playState]: resume point in seconds). */
data class TrackInfo(
    val trackID: Long = 0L,
    val adTag: String? = null,
    val playState: Long = 0L,
    val subtitles: List<Subtitle> = emptyList(),
    val trackTitle: String? = null,
    val description: String? = null,
    val videoDuration: Long = 0L,
    val thumbURL: String? = null,
    val trackColor: String? = null,
    val collectionName: String? = null,
    val contentType: String? = null,
    val isLive: Boolean = false
)
