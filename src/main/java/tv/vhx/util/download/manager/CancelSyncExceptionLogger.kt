/*
 * Reports a throwable to the analytics client's exception log and does nothing else.
 */
package tv.vhx.util.download.manager

import tv.vhx.api.analytics.AnalyticsClient

internal object CancelSyncExceptionLogger : (Throwable) -> Unit {

    override fun invoke(it: Throwable) {
        AnalyticsClient.logException(it)
    }
}
