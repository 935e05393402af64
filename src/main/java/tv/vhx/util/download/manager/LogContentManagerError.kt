/*
 * Reports a content manager error to analytics as an exception.
 */
package tv.vhx.util.download.manager

import tv.vhx.api.analytics.AnalyticsClient

internal object LogContentManagerError : (Throwable) -> Unit {
    override fun invoke(error: Throwable) = AnalyticsClient.logException(error)
}
