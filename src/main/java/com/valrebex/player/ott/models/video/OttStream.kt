package com.valrebex.player.ott.models.video

/** A stream of a video to play or download: its URL, its format and, with DRM, its license server. */
data class OttStream(
    val videoId: Long,
    val url: String,
    val mimeType: String? = null,
    val licenseUrl: String? = null
)
