/*
 * Builds a Completable that, when run, brings stored offline videos in line with the content
 * manager. First, each video the content manager has a playback URL for gets that URL saved as its
 * path. Then the videos it has no item for are handled by status: completed ones get a corrected
 * path, stopped ones stay as they are, and all others are stopped without deleting their files and
 * enqueued again.
 */
package tv.vhx.util.download.manager

import android.os.Environment
import io.reactivex.Completable
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.extension.debugLog
import java.io.File

internal object DownloaderMigrationFactory : Function<List<OfflineVideo>, Completable> {
    override fun apply(downloads: List<OfflineVideo>) = Completable.fromAction {
        // Update PlaybackUrl for those that already have it
        downloads.forEach { offline ->
            val playbackUrl = DLManager.contentManager.getPlaybackURL(offline.id.toString())
            // The URL is saved only when PlaybackPathResolver maps it to a file that exists.
            if (playbackUrl != null && File(PlaybackPathResolver.invoke(playbackUrl)).exists()) {
                offlineContentApi.updateDownloadPath(offline.id, playbackUrl)
            }
        }

        // Filter only downloads that are not on contentManager db
        downloads.filter { offline -> DLManager.contentManager.findItem(offline.id.toString()) == null }
            .forEach { offline ->
                when (offline.status) {
                    DownloadStatus.COMPLETED -> {
                        val path = offline.path
                        val possiblePaths = path?.let {
                            val movies = Environment.DIRECTORY_MOVIES
                            val downloads = Environment.DIRECTORY_DOWNLOADS
                            // For example, .../Movies/a.mp4 is also tried as .../Downloads/a.mp4,
                            // and the original path is checked first.
                            arrayOf(path, path.replace(movies, downloads), path.replace(downloads, movies))
                        }
                        val filePath = possiblePaths?.firstOrNull { path -> File(path).exists() }

                        filePath?.let { offlineContentApi.updateDownloadPath(offline.id, filePath) }
                    }
                    DownloadStatus.STOPPED -> {
                        // Do nothing
                    }
                    else -> {
                        // This is subscribed here rather than chained into the returned
                        // Completable, so its errors are only logged.
                        DLManager.asyncStop(offline.id, deleteDownload = false)
                            .andThen(DLManager.enqueueInternal(offline.id))
                            .subscribeBy(onError = { throwable ->
                                DLManager.debugLog("[ERROR] - Error while stopping a download", throwable)
                            })
                    }
                }
            }
    }
}
