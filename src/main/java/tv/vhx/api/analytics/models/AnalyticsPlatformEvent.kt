package tv.vhx.api.analytics.models

import com.google.gson.annotations.SerializedName

/**
 * A platform event as the app reports it: its name (a PlatformEventType value), the screen it
 * happened on, a search query for searches, and the event's other values by name.
 */
class AnalyticsPlatformEvent(
    @SerializedName("name") override val name: String,
    @SerializedName("screen") val screenName: String? = null,
    @SerializedName("search_query") val searchQuery: String? = null,
    @SerializedName("properties") val properties: Map<String, Any> = emptyMap(),
    @SerializedName("timestamp") val timestamp: Long = System.currentTimeMillis(),
) : AnalyticsEvent
