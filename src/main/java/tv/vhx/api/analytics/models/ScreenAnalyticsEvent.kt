/*
 * A screen event carrying only the name of the screen.
 */
package tv.vhx.api.analytics.models

class ScreenAnalyticsEvent(val screenName: String) : BasicAnalyticsEvent()
