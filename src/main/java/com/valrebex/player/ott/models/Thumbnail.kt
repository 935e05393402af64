package com.valrebex.player.ott.models

import com.google.gson.annotations.SerializedName

/** One picture in its sizes (image URLs), with the short video that may play in its place. */
data class Thumbnail(
    @SerializedName("small") var small: String? = null,
    @SerializedName("medium") var medium: String? = null,
    @SerializedName("large") var large: String? = null,
    @SerializedName("source") var source: String? = null,
    @SerializedName("blurred") var blurred: String? = null,
    @SerializedName("preview_video_id") var previewVideoId: Long? = null
) {
    /** A thumbnail whose every size is the same URL. */
    constructor(url: String) : this(url, url, url, url)
}
