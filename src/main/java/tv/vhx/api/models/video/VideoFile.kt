package tv.vhx.api.models.video

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.Link

/** One encoding of a video: its quality, format and where it is streamed from. */
data class VideoFile(
    @SerializedName("quality") var quality: String? = null,
    @SerializedName("format") var format: String? = null,
    @SerializedName("method") var method: String? = null,
    @SerializedName("mime_type") var mimeType: String? = null,
    @SerializedName("size") var size: Long = 0,
    @SerializedName("_links") var links: Links? = null
) {
    data class Links(
        @SerializedName("source") var source: Link? = null,
        @SerializedName("license") var license: Link? = null
    )

    val fileUrl: String get() = links?.source?.href.orEmpty()

    val url: String get() = fileUrl

    val file: String? get() = links?.source?.href

    /** Where a DRM license for this file is requested; null without DRM. */
    val licenseUrl: String? get() = links?.license?.href
}
