package tv.vhx.api.models.video

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import tv.vhx.VHXApplication
import tv.vhx.api.models.ModelConverters
import tv.vhx.api.models.video.subtitle.Subtitle
import tv.vhx.extension.infoLog

/** A video downloaded (or queued for download) for offline playback (table offline_videos). */
@Entity(tableName = "offline_videos")
@TypeConverters(ModelConverters::class)
data class OfflineVideo(
    @PrimaryKey @ColumnInfo(name = "id") @JvmField var id: Long = 0,
    @ColumnInfo(name = "title") var videoTitle: String? = null,
    @ColumnInfo(name = "thumbnailUrl") var thumbnailUrl: String? = null,
    @ColumnInfo(name = "duration") var duration: Long = 0,
    @ColumnInfo(name = "parentName") var parentName: String? = null,
    @ColumnInfo(name = "productIds") var productIds: List<Long>? = null,
    @ColumnInfo(name = "status") var status: DownloadStatus = DownloadStatus.NOT_STARTED,
    @ColumnInfo(name = "currentBytes") var currentBytes: Long = 0,
    @ColumnInfo(name = "totalBytes") var totalBytes: Long = 0,
    @ColumnInfo(name = "downloadId") var downloadId: Long = -1,
    @ColumnInfo(name = "downloadOrder") var downloadOrder: Int = 0,
    @ColumnInfo(name = "path") var path: String? = null,
    @ColumnInfo(name = "file") var file: String? = null,
    @ColumnInfo(name = "qualitySelfUrl") var qualitySelfUrl: String? = null,
    @ColumnInfo(name = "mimeType") var mimeType: String? = null,
    @ColumnInfo(name = "licenseUrl") var licenseUrl: String? = null,
    @ColumnInfo(name = "expirationDate") var expirationDate: Long = 0,
    @ColumnInfo(name = "offlineLicenseId") var offlineLicenseId: ByteArray? = null,
    @ColumnInfo(name = "subtitles") @JvmField var subtitles: List<Subtitle>? = null,
    @ColumnInfo(name = "downloadedByKidsProfile") var downloadedByKidsProfile: Boolean = false
) {
    /** A video as it is queued for download. */
    constructor(video: Video) : this(
        id = video.id,
        videoTitle = video.title,
        thumbnailUrl = video.thumbnail.medium,
        duration = video.duration.seconds,
        parentName = video.metadata?.parentName,
        productIds = video.productIds,
        file = video.file?.file,
        mimeType = video.file?.mimeType,
        licenseUrl = video.file?.licenseUrl,
        subtitles = video.embedded.subtitles
    )

    fun getId(): Long = id

    /**
     * Sets the download status and stores it; [reason] tells why a download stopped or failed,
     * [contentId] is the downloader's item the status comes from (this video).
     */
    fun setStatus(status: DownloadStatus, reason: Int = 0, contentId: Long? = null) {
        this.status = status
        infoLog("[DATABASE] - STATUS OfflineVideo - id:${contentId ?: id}; status:$status; reason:$reason")
        VHXApplication.offlineContentDatabase.downloads().updateStatus(id, status)
    }

    /** The video's subtitles, downloaded with it once it completes. */
    fun getSubtitles(): List<Subtitle>? = subtitles

    @get:JvmName("downloadStatusValue")
    val downloadStatus: DownloadStatus get() = status

    fun getDownloadStatus(): DownloadStatus = status

    /** The stored status code (offline_videos.status). */
    val legacyStatus: Int get() = status.code

    val isCompleted: Boolean get() = status == DownloadStatus.COMPLETED

    /** There is a file to download. */
    fun isDownloadable(): Boolean = !file.isNullOrEmpty()

    /** Playback needs a DRM license. */
    fun hasDrm(): Boolean = !licenseUrl.isNullOrEmpty()

}
