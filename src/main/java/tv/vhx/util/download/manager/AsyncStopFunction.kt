/*
 * Stops a download asynchronously. It deletes the download's files, resets the offline video to a
 * stopped state with no path, and saves it. It then cancels the video's notification and, if
 * asked, lets DLManager prepare the next video.
 */
package tv.vhx.util.download.manager

import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Function
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.extension.debugLog

internal class AsyncStopFunction(private val videoId: Long, private val notifyStop: Boolean): Function<OfflineVideo, CompletableSource> {

    override fun apply(offlineVideo: OfflineVideo): Completable {
        // fromCallable defers all of this until subscription; errors from file deletion are caught
        // and only logged.
        return Completable.fromCallable {
            try {
                DLManager.removeDownloadFiles(offlineVideo)
            } catch (e: Throwable) {
                DLManager.debugLog("Error happened deleting download files.", e)
            } finally {
                // The video is reset to the stopped state even if its files couldn't be removed
                offlineVideo.apply {
                    // Zero bytes, downloadId -1 and a null path together leave the saved record
                    // with no reference to the removed download.
                    currentBytes = 0
                    downloadId = -1
                    status = DownloadStatus.STOPPED
                    path = null

                    offlineContentApi.save(this)
                }

                // The notification is keyed by the video id as a string.
                DLManager.downloadNotificationManager.cancelNotification(videoId.toString())

                // Only when notifyStop is true does stopping this video move the queue on.
                if (notifyStop) {
                    DLManager.prepareNextVideoToDownload()
                }
            }
        }
    }
}
