package tv.vhx.api.analytics

import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryOptions
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.TestVHXApplication
import tv.vhx.interactors.logs.ApiLoggingInteractor

/**
 * A failed API call is reported to Sentry, seen through Sentry's own before-send and breadcrumb hooks;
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

        val client = OkHttpClient.Builder().addInterceptor(ApiLoggingInteractor.interceptor).build()
        val url = TestVHXApplication.server!!.baseUrl + "/sites/1001/videos/424242"
        assertEquals(404, client.newCall(Request.Builder().url(url).build()).execute().use { it.code })

        assertTrue(breadcrumbs.any { it.category == "http" && it.message == "/sites/1001/videos/424242 404" })
        assertEquals(listOf("[API Failure] /sites/1001/videos/424242 404 HTTP_NOT_FOUND"), events.map { it.message?.formatted })

        AnalyticsClient.sendScreenEvent(Screen.VIDEO, 101, AnalyticsItemType.Video)
        val collected = TestVHXApplication.server!!.analytics.events
        val deadline = System.currentTimeMillis() + 5000
        while (collected.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val screen = collected.single()
        assertEquals("screen" to "VIDEO", screen["name"].asString to screen["screen"].asString)
        assertEquals(101L to 1001L, screen["properties"].asJsonObject["item_id"].asLong to screen["site_id"].asLong)
        AnalyticsClient.sentryIntegration.onLoggingButtonClicked()
    }
}
