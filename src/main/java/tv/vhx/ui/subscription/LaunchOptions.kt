/*
 * Launch settings for the subscription flow; defaults are no skipped start, fade animation and the
 * roadblock analytics view.
 */
package tv.vhx.ui.subscription

import tv.vhx.api.analytics.AnalyticsClient

data class LaunchOptions(
    val skipStart: Boolean = false,
    val launchAnimation: LaunchAnimation = LaunchAnimation.FADE,
    val analyticsView: AnalyticsClient.View? = AnalyticsClient.View.ROADBLOCK
)
