/*
 * Hands the given offline video to DLManager.fetchFileAndDownload.
 */
package tv.vhx.util.download.manager

import tv.vhx.api.models.video.OfflineVideo

internal object StartNextDownload : (OfflineVideo) -> Unit {
    override fun invoke(offlineVideo: OfflineVideo) = DLManager.fetchFileAndDownload(offlineVideo)
}
