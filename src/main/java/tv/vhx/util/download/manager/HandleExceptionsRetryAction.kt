/*
 * On any error, sets the given video's status to WAITING_CONNECTION through
 * HandleExceptionsStatusUpdater; the video id may be null.
 */
package tv.vhx.util.download.manager

import tv.vhx.api.models.video.DownloadStatus

internal class HandleExceptionsRetryAction(private val videoId: Long?, private val throwable: Throwable): (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        HandleExceptionsStatusUpdater.invoke(videoId, DownloadStatus.WAITING_CONNECTION)
    }
}
