/*
 * Builds a new offline video from a fetched video, assigns it the next download order from
 * offlineContentApi, and saves it before returning it.
 */
package tv.vhx.util.download.manager

import io.reactivex.functions.Function
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.Video

internal object OfflineVideoMapper : Function<Video, OfflineVideo> {
    override fun apply(video: Video): OfflineVideo {
        val off = OfflineVideo(video)
        off.downloadOrder = offlineContentApi.blockingGetNextDownloadOrder()
        offlineContentApi.save(off)
        return off
    }
}
