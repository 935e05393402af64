/*
 * Ignores its Int input and blocks to fetch the first download waiting for a connection; a null
 * result throws.
 */
package tv.vhx.util.download.manager

import io.reactivex.functions.Function
import tv.vhx.api.models.video.OfflineVideo

internal object FirstWaitingDownload : Function<Int, OfflineVideo> {
    override fun apply(t: Int): OfflineVideo = offlineContentApi.firstWaitingConnectionDownload().blockingGet()!!
}
