/*
 * Maps a subtitle to the Completable returned by DLManager.downloadSubtitles, logging the subtitle
 * id when the mapper is applied.
 */
package tv.vhx.util.download.manager

import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Function
import tv.vhx.api.models.video.subtitle.Subtitle
import tv.vhx.extension.debugLog

internal object SubtitleDownloadMapper : Function<Subtitle, CompletableSource> {
    override fun apply(subtitle: Subtitle): Completable {
        DLManager.debugLog("[SUBTITLE] - Downloading subtitle ${subtitle.id}")
        return DLManager.downloadSubtitles(subtitle)
    }
}
