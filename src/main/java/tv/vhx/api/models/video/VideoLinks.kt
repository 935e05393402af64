/*
 * Gson-mapped set of a video's related links; self is non-null, and the other links may be null.
 */
package tv.vhx.api.models.video

import com.google.gson.annotations.SerializedName

import tv.vhx.api.models.Link

data class VideoLinks(
        @SerializedName("comments") var comments: Link?,
        @SerializedName("files") var files: Link?,
        @SerializedName("self") var self: Link,
        @SerializedName("site") var site: Link?,
        @SerializedName("video_page") var videoPage: Link?,
        @SerializedName("advertising") var advertising: Link?
) {
    /**
     * This secondary constructor wraps each string in a Link, so every field is non-null when the
     * object is built this way.
     */
    constructor(
            comments: String = "",
            files: String = "",
            self: String = "",
            site: String = "",
            videoPage: String = "",
            advertising: String = "")
            : this(comments = Link(comments),
            files = Link(files),
            self = Link(self),
            site = Link(site),
            videoPage = Link(videoPage),
            advertising = Link(advertising))
}
