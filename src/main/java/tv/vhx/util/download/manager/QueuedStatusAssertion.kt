/*
 * Ignores its Unit input and returns DLManager's check that the captured offline video is QUEUED,
 * so a chain continues only if that Completable completes.
 */
package tv.vhx.util.download.manager

import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Function
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo

internal class QueuedStatusAssertion(private val offlineVideo: OfflineVideo): Function<Unit, CompletableSource> {

    override fun apply(it: Unit): Completable {
        return DLManager.assertVideoStatus(offlineVideo.id, DownloadStatus.QUEUED)
    }
}
