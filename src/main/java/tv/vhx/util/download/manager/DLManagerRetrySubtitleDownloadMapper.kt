/*
 * Maps each offline subtitle to the Completable returned by DLManager.downloadSubtitles, so an
 * RxJava chain can flatten subtitle retries into downloads.
 */
package tv.vhx.util.download.manager

import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Function
import tv.vhx.api.models.video.subtitle.OfflineSubtitle

internal object DLManagerRetrySubtitleDownloadMapper : Function<OfflineSubtitle, CompletableSource> {
    override fun apply(it: OfflineSubtitle): Completable = DLManager.downloadSubtitles(it)
}
