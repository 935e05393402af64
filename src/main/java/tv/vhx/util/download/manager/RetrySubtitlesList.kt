/*
 * Debug-logs the subtitles to retry, then returns the same list, unchanged, wrapped in a Single so
 * it can be used where a Single-returning function is expected.
 */
package tv.vhx.util.download.manager

import io.reactivex.Single
import io.reactivex.functions.Function
import tv.vhx.api.models.video.subtitle.OfflineSubtitle
import tv.vhx.extension.debugLog

internal object RetrySubtitlesList : Function<List<OfflineSubtitle>, Single<List<OfflineSubtitle>>> {
    override fun apply(subtitles: List<OfflineSubtitle>): Single<List<OfflineSubtitle>> {
        DLManager.debugLog("[SUBTITLE] - Subtitles to retry: $subtitles")
        return Single.just(subtitles)
    }
}
