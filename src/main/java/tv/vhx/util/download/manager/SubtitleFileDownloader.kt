/*
 * Downloads a subtitle file synchronously with OkHttp and hands the result to a
 * SubtitleDownloadCallback built for that subtitle and its default flag.
 */
package tv.vhx.util.download.manager

import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import tv.vhx.api.models.video.subtitle.OfflineSubtitle
import tv.vhx.extension.debugLog
import tv.vhx.util.download.SubtitleDownloadCallback

internal class SubtitleFileDownloader(private val client: OkHttpClient): (OfflineSubtitle, String, Boolean) -> Unit {

    override fun invoke(offlineSubtitle: OfflineSubtitle, url: String, isDefault: Boolean) {
        val callback = SubtitleDownloadCallback(offlineSubtitle, isDefault)
        try {
            // execute() blocks the calling thread, and every response is passed to onResponse
            // whatever its HTTP code; only IOException reaches onFailure, so other exceptions
            // leave invoke.
            callback.onResponse(client.newCall(Request.Builder().url(url).get().build()).execute())
        } catch (e: IOException) {
            DLManager.debugLog("[SUBTITLE] - Error", e)
            callback.onFailure(e)
        }
    }
}
