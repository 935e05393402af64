package tv.vhx.util.download.manager

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import tv.vhx.api.models.video.OfflineVideo

/**
 * Fetches the video from the API and stores it as a new offline video.
 */
internal class EnqueueErrorFallback(private val videoId: Long): Function<Throwable, SingleSource<out OfflineVideo>> {

    /**
     * Ignores the error; any failure leads to a fresh fetch and save for videoId.
     */
    override fun apply(it: Throwable): Single<OfflineVideo> {
        return productApiClient.video(videoId).get().map(OfflineVideoMapper)
    }
}
