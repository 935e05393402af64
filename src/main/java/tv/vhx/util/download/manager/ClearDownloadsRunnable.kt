/*
 * Wipes every offline download. It first deletes all offline records, then removes each item the
 * content manager holds along with its notification, then deletes everything inside the temporary
 * and final download directories.
 */
package tv.vhx.util.download.manager

import com.kaltura.dtg.DownloadState

internal object ClearDownloadsRunnable : Runnable {

    override fun run() {
        offlineContentApi.also {
            it.deleteAll()
        }
        // Passing all DownloadState values selects items whatever their state.
        val downloads = DLManager.contentManager.getDownloads(*DownloadState.values())
        for (item in downloads) {
            DLManager.downloadNotificationManager.cancelNotification(item.itemId)
            DLManager.contentManager.removeItem(item.itemId)
        }
        // A null directory, or a listing that returns null, is skipped.
        DLManager.tempDownloadDir?.let {
            it.listFiles()?.let {
                for (file in it) {
                    file.deleteRecursively()
                }
            }
        }
        DLManager.downloadDir?.let {
            it.listFiles()?.let {
                for (file in it) {
                    file.deleteRecursively()
                }
            }
        }
    }
}
