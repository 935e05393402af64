package tv.vhx.util.download.provider

import com.valrebex.player.ott.models.video.OttStream
import java.io.FileNotFoundException
import tv.vhx.api.client.VimeoOTTApiClient.FetchPriorityStrategy
import tv.vhx.interactors.brand.BrandInteractor

/** The stream a video is downloaded from: its adaptive file, as the server gives it now (blocking). */
class DownloadStreamProvider(private val videoId: Long) {

    val stream: OttStream
        get() {
            val video = BrandInteractor.siteApiClient.video(videoId).get(FetchPriorityStrategy.REMOTE).blockingFirst()
            val file = video.file ?: throw FileNotFoundException("Video $videoId has no file to download")
            return OttStream(videoId, file.url, file.mimeType, file.licenseUrl)
        }
}
