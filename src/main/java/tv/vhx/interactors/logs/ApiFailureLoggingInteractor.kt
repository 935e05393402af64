package tv.vhx.interactors.logs

import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.api.models.video.Video
import tv.vhx.controllers.access.AccessController
import tv.vhx.ui.item.ItemContext

object ApiFailureLoggingInteractor {

    fun shouldLogFailure(encodedPath: String, statusCode: Int): Boolean {
        if (statusCode != 403 || !encodedPath.contains("/delivery")) {
            return true
        }

        val videoId = getVideoIdFromEncodedPath(encodedPath)

        // A forbidden delivery request is only logged when the locally stored video is watchable
        val video: Video? by lazy {
            try {
                videoId?.let { id ->
                    VimeoOTTLocalStorage
                        .VideoStorage(id)
                        .get()
                        ?.blockingGet()
                }
            } catch (e: Throwable) {
                null
            }
        }

        return video?.let {
            AccessController.canWatch(ItemContext(it))
        } == true
    }

    private fun getVideoIdFromEncodedPath(encodedPath: String): Long? {
        val matchResult = Regex("/videos/(\\d+)/delivery").find(encodedPath)
        return matchResult?.groupValues?.getOrNull(1)?.toLong()
    }
}
