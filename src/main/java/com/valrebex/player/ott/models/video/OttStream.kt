package com.valrebex.player.ott.models.video

/** Where a video is streamed (or downloaded) from, and its DRM license, if any. */
data class OttStream(val url: String, val mimeType: String?, val licenseUrl: String?)
