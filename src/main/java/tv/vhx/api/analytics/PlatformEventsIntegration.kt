package tv.vhx.api.analytics

import com.google.gson.annotations.SerializedName
import io.reactivex.Completable
import retrofit2.http.Body
import retrofit2.http.POST
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.util.Branded

/** Sends the platform events to the platform's event collector, through the API's HTTP client. */
class PlatformEventsIntegration : AnalyticsIntegration<AnalyticsPlatformEvent>() {

    interface CollectorApi {
        @POST("analytics/events")
        fun send(@Body batch: Batch): Completable
    }

    class Batch(
        @SerializedName("site_id") val siteId: Long,
        @SerializedName("user_id") val userId: String?,
        @SerializedName("device_id") val deviceId: String,
        @SerializedName("events") val events: List<AnalyticsPlatformEvent>,
    )

    override fun trackEvent(event: AnalyticsEvent) {
        if (event is AnalyticsPlatformEvent) track(listOf(event))
    }

    override fun track(events: List<AnalyticsPlatformEvent>) {
        val batch = Batch(Branded.siteId, VHXApplication.preferences.userId, VHXApplication.preferences.randomDeviceId, events)
        // A lost event is not worth a report of its own; it only leaves a breadcrumb.
        RestClient.create(CollectorApi::class.java).send(batch)
            .subscribe({}, { AnalyticsClient.sentryIntegration.addBreadcrumb(it as? Exception) })
    }
}
