package tv.vhx.api.analytics.models

/** An event handed to the analytics integrations. */
interface AnalyticsEvent {
    val name: String
}
