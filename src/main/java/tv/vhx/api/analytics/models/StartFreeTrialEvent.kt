/*
 * A free-trial start event with no data, a BasicAnalyticsEvent case.
 */
package tv.vhx.api.analytics.models

object StartFreeTrialEvent : BasicAnalyticsEvent()
