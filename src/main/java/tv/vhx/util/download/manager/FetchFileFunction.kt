/*
 * Copies the URL and MIME type of a fetched video's DASH H.264 adaptive file into the offline
 * video and updates its stored record.
 */
package tv.vhx.util.download.manager

import com.valrebex.player.vhx.model.VHXVideoInfo
import io.reactivex.functions.Function
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.Video

internal class FetchFileFunction(private val offlineVideo: OfflineVideo) : Function<Video, Unit> {

    override fun apply(video: Video) {
        // If the video has no such file, the elvis branch throws Exceptions.FileNotFoundException
        // and nothing is stored.
        video.getAdaptiveFile(VHXVideoInfo.AdaptiveType.DASH_H264)?.also {
            offlineVideo.qualitySelfUrl = it.url
            offlineVideo.mimeType = it.mimeType
            offlineContentApi.update(offlineVideo)
        } ?: throw Exceptions.FileNotFoundException()
    }
}
