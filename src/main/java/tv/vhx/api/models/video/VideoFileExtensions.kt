/*
 * Resolves a video file URL that points at the redirect host. It sends a HEAD request that does
 * not follow redirects, then stores the Location header it gets back as the file's source link.
 */
package tv.vhx.api.models.video

import com.valrebex.player.vhx.tls.EnableTls12

import okhttp3.OkHttpClient
import okhttp3.Request

import tv.vhx.api.models.Link

/*
    Resolving Video URL
 */

private const val REDIRECT_HOST_NAME = "player.valrebex.com"
private const val LOCATION_HEADER = "Location"

/**
 * Handles redirections, updating the source link as needed.
 */
fun VideoFile.handleRedirection() {
    if (this.fileUrl.contains(REDIRECT_HOST_NAME)) {
        val client = OkHttpClient.Builder()
                .followRedirects(false)
                .also {
                    EnableTls12.onPreApi22(it)
                }
                .build()

        val request = Request.Builder()
                .url(this.fileUrl)
                .head()
                .build()

        // execute() is a blocking call and throws on network failure, so it should not run on the
        // main thread.
        val response = client.newCall(request).execute()
        val newUrl = response.header(LOCATION_HEADER)
        response.close()
        // Without a Location header the source link stays unchanged.
        if (newUrl != null) {
            this.links?.source?.href = newUrl
        }
    }
}
