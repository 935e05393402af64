package tv.vhx.api.models.video

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.TypeConverters
import tv.vhx.api.models.ModelConverters
import tv.vhx.api.models.video.subtitle.Subtitle

/** A text track (subtitle) of a video, kept for offline playback (table api_text_tracks). */
@Entity(tableName = "api_text_tracks", primaryKeys = ["id", "videoId"])
@TypeConverters(ModelConverters::class)
data class ApiTextTrack(
    @ColumnInfo(name = "id") var id: String = "",
    @ColumnInfo(name = "videoId") var videoId: Long = 0,
    @ColumnInfo(name = "label") var label: String? = null,
    @ColumnInfo(name = "language") var language: String? = null,
    @ColumnInfo(name = "url") var url: String? = null,
    @ColumnInfo(name = "path") var path: String? = null,
    @ColumnInfo(name = "status") var status: DownloadStatus = DownloadStatus.NOT_STARTED
) {
    /** The track of one of the video's subtitles, not downloaded yet. */
    constructor(subtitle: Subtitle, videoId: Long) :
        this(subtitle.id.toString(), videoId, subtitle.label, subtitle.language, subtitle.url)
}
