package com.valrebex.player.vhx.model

import com.google.gson.annotations.SerializedName
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.Subtitle

/** A video as the OTT API sends it, read by the player: its files, text tracks, resume point and live status. */
data class VHXVideoInfo(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("live_video") val isLive: Boolean = false,
    @SerializedName("live_status") val liveStatusValue: String? = null,
    @SerializedName("_embedded") val embedded: Embedded = Embedded()
) {
    enum class LiveStatus(val value: String) { PENDING("pending"), STARTED("started"), DISCONNECTED("disconnected"), ENDED("ended") }

    data class Embedded(
        @SerializedName("files") val files: List<File> = emptyList(),
        @SerializedName("subtitles") val subtitles: List<TextTrack> = emptyList(),
        @SerializedName("play_state") val playState: PlayState? = null
    )

    data class Link(@SerializedName("href") val href: String? = null)
    data class Links(@SerializedName("source") val source: Link? = null)
    data class PlayState(@SerializedName("timecode") val timecode: Long = 0)

    data class File(
        @SerializedName("quality") val quality: String? = null,
        @SerializedName("method") val method: String? = null,
        @SerializedName("mime_type") val mimeType: String? = null,
        @SerializedName("_links") val links: Links? = null
    ) {
        val url: String? get() = links?.source?.href
    }

    data class TextTrack(
        @SerializedName("language") override val language: String? = null,
        @SerializedName("label") override val label: String? = null,
        @SerializedName("_links") val links: Links? = null
    ) : Subtitle {
        override val url: String? get() = links?.source?.href
    }

    /** A live video without a known status counts as disconnected. */
    val liveStatus: LiveStatus get() = LiveStatus.entries.find { it.value == liveStatusValue } ?: LiveStatus.DISCONNECTED

    val allVideoQualities: List<File> get() = embedded.files.filter { it.url != null }

    /** The progressive MP4 file when there is one (played as is), else the first file. */
    val playbackFile: File? get() = allVideoQualities.firstOrNull { it.method == "progressive" } ?: allVideoQualities.firstOrNull()

    val playbackInfoBuilder: PlaybackInfo.Builder
        get() = PlaybackInfo.Builder(id, playbackFile?.url, isLive).apply {
            subtitles = embedded.subtitles
            initialTime = embedded.playState?.timecode ?: 0L
        }
}
