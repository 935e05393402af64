/*
 * An error fallback that ignores the throwable and blocks to fetch the first queued download; a
 * null result throws.
 */
package tv.vhx.util.download.manager

import io.reactivex.functions.Function
import tv.vhx.api.models.video.OfflineVideo

internal object FirstQueuedDownload : Function<Throwable, OfflineVideo> {
    override fun apply(throwable: Throwable): OfflineVideo = offlineContentApi.firstQueuedDownload().blockingGet()!!
}
