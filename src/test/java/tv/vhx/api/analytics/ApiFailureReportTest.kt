package tv.vhx.api.analytics

import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryOptions
import java.util.concurrent.CopyOnWriteArrayList
import retrofit2.HttpException
import tv.vhx.api.client.remote.VimeoOTTRemoteApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.R
import tv.vhx.Screens
import tv.vhx.TestVHXApplication
import tv.vhx.VHXApplication
import tv.vhx.util.Branded

/**
 * From the app's start, a failed API call is reported to Sentry with the brand's tags, seen through Sentry's own before-send and breadcrumb hooks;
 * a screen event reaches the stand-in server's event collector.
 */
@RunWith(RobolectricTestRunner::class)
class ApiFailureReportTest {

    @Test
    fun failedCallReachesSentry() {
        val events = CopyOnWriteArrayList<SentryEvent>()
        val breadcrumbs = CopyOnWriteArrayList<Breadcrumb>()
        Sentry.getCurrentScopes().options.apply {
            beforeSend = SentryOptions.BeforeSendCallback { event, _ -> events += event; null }
            beforeBreadcrumb = SentryOptions.BeforeBreadcrumbCallback { crumb, _ -> breadcrumbs += crumb; crumb }
        }
        // Debug logging reports every result instead of a sample.
        AnalyticsClient.sentryIntegration.onLoggingButtonClicked()

        val failure = VimeoOTTRemoteApiClient.SiteRemoteAPIClient("1001").video(424242).test().await().errors().single()
        assertEquals(404, (failure as HttpException).code())

        assertTrue(breadcrumbs.any { it.category == "http" && it.message == "/sites/1001/videos/424242 404" })
        assertEquals(listOf("[API Failure] /sites/1001/videos/424242 404 HTTP_NOT_FOUND"), events.map { it.message?.formatted })
        // The app's start set Sentry up with the brand's DSN and tags.
        assertEquals(VHXApplication.getString(R.string.ott_android_dsn), Sentry.getCurrentScopes().options.dsn)
        assertEquals(listOf("1001", Branded.appName), listOf(events.single().getTag("site_id"), events.single().getTag("site_title")))

        AnalyticsClient.sendScreenEvent(Screen.VIDEO, 101, AnalyticsItemType.Video)
        val collected = TestVHXApplication.server!!.analytics.events
        Screens.waitFor { collected.isNotEmpty() }
        val screen = collected.single()
        assertEquals("screen" to "VIDEO", screen["name"].asString to screen["screen"].asString)
        assertEquals(101L to 1001L, screen["properties"].asJsonObject["item_id"].asLong to screen["site_id"].asLong)
        AnalyticsClient.sentryIntegration.onLoggingButtonClicked()
    }
}
