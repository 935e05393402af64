/*
 * Requests the subtitle list for an offline video from the product API, looked up by the video's
 * id.
 */
package tv.vhx.util.download.manager

import io.reactivex.Single
import io.reactivex.functions.Function
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.subtitle.Subtitle

internal object SubtitleListFetcher : Function<OfflineVideo, Single<List<Subtitle>>> {
    override fun apply(it: OfflineVideo): Single<List<Subtitle>> {
        val id: Long = it.id
        return productApiClient.video(id).subtitles()
    }
}
