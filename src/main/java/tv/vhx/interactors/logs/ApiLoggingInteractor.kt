package tv.vhx.interactors.logs

import okhttp3.Interceptor
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.api.models.video.Video
import tv.vhx.controllers.access.AccessController
import tv.vhx.ui.item.ItemContext

object ApiLoggingInteractor {

    /** Hands each API call's final result (response or failure) to error reporting. */
    val interceptor = Interceptor { chain ->
        val encodedPath = chain.request().url.encodedPath
        try {
            chain.proceed(chain.request()).also { AnalyticsClient.sentryIntegration.logFinalApiResult(encodedPath, it, null) }
        } catch (e: Exception) {
            AnalyticsClient.sentryIntegration.logFinalApiResult(encodedPath, null, e)
            throw e
        }
    }

    /** An error status worth reporting: 4xx/5xx, except the expected ones [shouldLogFailure] filters out. */
    fun isHttpError(encodedPath: String, statusCode: Int): Boolean = statusCode >= 400 && shouldLogFailure(encodedPath, statusCode)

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
