/*
 * Lets an OfflineVideo through only when DLManager reports an allowed connection. When there is no
 * such connection and the video is not already WAITING_CONNECTION, it first updates the download's
 * status record, keeping its current and total bytes.
 */
package tv.vhx.util.download.manager

import io.reactivex.functions.Predicate
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo

internal object ConnectionGatePredicate : Predicate<OfflineVideo> {
    override fun test(offlineVideo: OfflineVideo): Boolean = with(DLManager) {
        val hasConnection = hasAllowedConnection

        if (!hasConnection && offlineVideo.status != DownloadStatus.WAITING_CONNECTION) {
            offlineContentApi.updateDownload(
                offlineVideo.id,
                64,
                offlineVideo.currentBytes,
                offlineVideo.totalBytes
            )
        }

        hasConnection
    }
}
