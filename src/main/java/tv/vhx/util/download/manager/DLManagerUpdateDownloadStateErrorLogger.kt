/*
 * Reports any error from a download state update to AnalyticsClient as a logged exception.
 */
package tv.vhx.util.download.manager

import tv.vhx.api.analytics.AnalyticsClient

internal object DLManagerUpdateDownloadStateErrorLogger : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        AnalyticsClient.logException(it)
    }
}
