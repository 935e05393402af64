package tv.vhx.util.download.manager

import io.reactivex.functions.Function
import java.io.IOException
import java.net.URL
import java.net.URLConnection

/**
 * Opens a connection to the given url and connects it
 */
internal object OpenUrlConnection : Function<URL, URLConnection> {
    /**
     * connect() may throw IOException, which fails the calling stream.
     */
    @Throws(IOException::class)
    override fun apply(url: URL): URLConnection {
        val urlConnection = url.openConnection()
        urlConnection.connect()

        // The connection comes back already connected.
        return urlConnection
    }
}
