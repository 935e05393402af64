/*
 * For a non-null id, it sets the download's status on the download scheduler, logging any failure
 * through LogStatusUpdateError, and cancels that id's notification. A null id does nothing and
 * returns null.
 */
package tv.vhx.util.download.manager

import io.reactivex.Completable
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.api.models.video.DownloadStatus

internal object HandleExceptionsStatusUpdater : (Long?, DownloadStatus) -> Unit? {
    override fun invoke(id: Long?, status: DownloadStatus): Unit? = id?.let {
        Completable.fromAction(UpdateStatusAction(it, status))
            .subscribeOn(DLManager.downloadScheduler)
            .subscribeBy(onError = LogStatusUpdateError)

        DLManager.downloadNotificationManager.cancelNotification(it.toString())
    }
}
