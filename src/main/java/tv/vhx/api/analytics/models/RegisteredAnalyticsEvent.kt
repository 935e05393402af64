/*
 * A registration event with no data, one of BasicAnalyticsEvent's cases.
 */
package tv.vhx.api.analytics.models

object RegisteredAnalyticsEvent : BasicAnalyticsEvent()
