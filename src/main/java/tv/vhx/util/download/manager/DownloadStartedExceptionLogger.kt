/*
 * Sends an error to the analytics client's exception log, adding no handling of its own.
 */
package tv.vhx.util.download.manager

import tv.vhx.api.analytics.AnalyticsClient

internal object DownloadStartedExceptionLogger : (Throwable) -> Unit {

    override fun invoke(it: Throwable) {
        AnalyticsClient.logException(it)
    }
}
