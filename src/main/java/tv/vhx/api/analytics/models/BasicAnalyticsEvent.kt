package tv.vhx.api.analytics.models

/** The events third-party integrations know, derived from platform events. */
sealed class BasicAnalyticsEvent
