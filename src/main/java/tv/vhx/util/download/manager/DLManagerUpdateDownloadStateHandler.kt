/*
 * Handles each update for one offline video: finds its item, picks a status, refreshes or cancels
 * the notification, and saves status and sizes. Completion, pause or failure then advances the
 * download queue.
 */
package tv.vhx.util.download.manager

import com.kaltura.dtg.DownloadState
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.extension.getTotalSize
import tv.vhx.home.NotificationBadgeManager

internal class DLManagerUpdateDownloadStateHandler(private val itemId: Long) : (OfflineVideo) -> Unit {
    override fun invoke(video: OfflineVideo) {
        // The lookup uses the string form of itemId; a missing item falls through to the final
        // branch, which only cancels the notification.
        val item = DLManager.contentManager.findItem(itemId.toString())

        item?.let {
            // Without an allowed connection the download is paused and reported as waiting
            val status = if (!DLManager.hasAllowedConnection) {
                it.pauseDownload()
                DLManager.downloadNotificationManager.cancelNotification(it.itemId)
                DownloadStatus.WAITING_CONNECTION
            } else {
                DLManager.downloadNotificationManager.updateNotification(it, video.videoTitle)
                DownloadStatus.from(it.state)
            }

            // Runs on every update, so an item paused for lack of connection is stored as
            // WAITING_CONNECTION along with its current byte counts.
            getOfflineContentApi().updateDownload(itemId, status.code, it.downloadedSizeBytes, it.getTotalSize())

            // Branches on the item's own state rather than on the status chosen above.
            when (it.state) {
                DownloadState.COMPLETED -> {
                    getOfflineContentApi().updateDownloadPath(itemId, DLManager.contentManager.getPlaybackURL(it.itemId))
                    DLManager.prepareNextVideoToDownload()
                    DLManager.retrySubtitlesDownload()
                    NotificationBadgeManager.updateShowBadgeForLibrary(true)
                }
                DownloadState.PAUSED, DownloadState.FAILED -> {
                    DLManager.prepareNextVideoToDownload()
                }
                else -> { }
            }

        } ?: run {
            DLManager.downloadNotificationManager.cancelNotification(itemId.toString())
        }
    }
}
