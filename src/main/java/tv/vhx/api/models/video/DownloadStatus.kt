package tv.vhx.api.models.video

import com.kaltura.dtg.DownloadState

/**
 * The state of a video's download; [code] is the value stored in offline_videos.status,
 * [downloadState] the downloader's state that matches it.
 */
enum class DownloadStatus(val code: Int, val downloadState: DownloadState?) {
    NOT_STARTED(0, null),
    QUEUED(1, DownloadState.NEW),
    DOWNLOADING(2, DownloadState.IN_PROGRESS),
    PAUSED(4, DownloadState.PAUSED),
    COMPLETED(8, DownloadState.COMPLETED),
    FAILED(16, DownloadState.FAILED),
    STOPPED(32, null),
    WAITING_CONNECTION(64, null);

    companion object {
        fun fromCode(code: Int): DownloadStatus = entries.find { it.code == code } ?: NOT_STARTED

        /** The status of a download in the downloader's [state]; one with its info loaded is still queued. */
        fun from(state: DownloadState): DownloadStatus = entries.find { it.downloadState == state } ?: QUEUED
    }
}
