package tv.vhx.api.models.video

/** The state of a video's download; [code] is the value stored in offline_videos.status. */
enum class DownloadStatus(val code: Int) {
    NOT_STARTED(0),
    QUEUED(1),
    DOWNLOADING(2),
    PAUSED(4),
    COMPLETED(8),
    FAILED(16),
    STOPPED(32),
    WAITING_CONNECTION(64);

    companion object {
        fun fromCode(code: Int): DownloadStatus = entries.find { it.code == code } ?: NOT_STARTED
    }
}
