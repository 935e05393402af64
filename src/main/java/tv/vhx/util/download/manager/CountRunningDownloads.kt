/*
 * A Callable that returns the running-download count from offlineContentApi.
 */
package tv.vhx.util.download.manager

import java.util.concurrent.Callable

internal object CountRunningDownloads : Callable<Int> {
    override fun call(): Int = offlineContentApi.countRunningDownloads()
}
