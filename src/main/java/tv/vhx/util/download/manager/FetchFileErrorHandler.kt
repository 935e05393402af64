/*
 * Routes any error to DLManager.handleExceptions with the id of the offline video this handler was
 * built for.
 */
package tv.vhx.util.download.manager

import tv.vhx.api.models.video.OfflineVideo

internal class FetchFileErrorHandler(private val offlineVideo: OfflineVideo) : (Throwable) -> Unit {

    override fun invoke(it: Throwable) {
        DLManager.handleExceptions(offlineVideo.id, it)
    }
}
