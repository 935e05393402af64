/*
 * Checks that an offline video is in an expected download status, so a reactive chain either gets
 * a completed Completable or fails.
 */
package tv.vhx.util.download.manager

import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Function
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo

internal class AssertVideoStatusFunction(private val status: DownloadStatus): Function<OfflineVideo, CompletableSource> {

    override fun apply(it: OfflineVideo): CompletableSource {
        // Compares by identity rather than equals; a mismatch throws from apply, and the calling
        // operator delivers that as an error instead of a completion.
        if (status !== it.status) {
            throw AssertionError("The video isn't in the $status state")
        }
        return Completable.complete()
    }
}
