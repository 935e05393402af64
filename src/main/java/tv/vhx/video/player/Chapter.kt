package tv.vhx.video.player

import com.google.gson.annotations.SerializedName

/** A chapter of a video: its title and where it starts. */
data class Chapter(
    @SerializedName("chapter_id") val chapterId: Long = 0,
    @SerializedName("video_id") val videoId: Long = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("timecode_in_seconds") val timecodeInSeconds: Long = 0
) {
    /** A video's chapters. */
    data class Page(@SerializedName("chapters") val chapters: List<Chapter> = emptyList())
}
