package tv.vhx

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.imageDecoderEnabled
import com.kaltura.dtg.ContentManager
import kotlinx.coroutines.Dispatchers
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.client.ApiClientCache
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.profile.ProfileSelectionSession
import tv.vhx.stubs.server.ApiServer
import tv.vhx.util.SiteConfigFetchedState
import tv.vhx.util.download.manager.DLManager

/**
 * Robolectric runs the app as this class (Test + the app's class name): each test's app gets a
 * fresh stand-in API server on this machine, and preferences.baseUrl points at it.
 * Robolectric keeps static state between the tests of a run: the app-wide caches that hold a
 * user's or the previous server's data (site config, the chosen profile) are emptied here, so each test starts as a new process.
 */
class TestVHXApplication : VHXApplication() {

    override fun onCreate() {
        server?.stop()
        server = ApiServer().start()
        VHXPreferences(this).baseUrl = server!!.baseUrl
        VHXPreferences(this).switchEndpointUrl = server!!.baseUrl
        ContentManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        super.onCreate()
        RestClient.reset()
        val sites = VimeoOTTApiClient::class.java.getDeclaredField("siteApiCache").apply { isAccessible = true }.get(VimeoOTTApiClient)
        (ApiClientCache::class.java.getDeclaredField("clients").apply { isAccessible = true }.get(sites) as MutableMap<*, *>).clear()
        AccessApiClient.refresh()
        ProfileSelectionSession.reset()
        SiteConfigFetchedState::class.java.getDeclaredField("fetch").apply { isAccessible = true }.set(SiteConfigFetchedState, null)
        PlayBillingStandIn.install()
        // Coil's pictures, on this host: with native graphics (the start example), decoding on Coil's worker threads aborts the JVM
        // ("JniConstants: Class not found"), on the main thread it does not; Robolectric's legacy graphics have BitmapFactory, not ImageDecoder.
        SingletonImageLoader.setUnsafe(ImageLoader.Builder(this).decoderCoroutineContext(Dispatchers.Main).imageDecoderEnabled(false).build())
    }

    /**
     * Robolectric ends each test's app here: the screens the test left open are destroyed; the download manager, and
     * Sentry (set up for this app's device: its DSN is a TV's or a phone's), start again with the next one.
     */
    override fun onTerminate() {
        Screens.close()
        AnalyticsClient.sentryIntegration.isEnabled = false
        super.onTerminate()
        DLManager::class.java.getDeclaredField("started").apply { isAccessible = true }.setBoolean(DLManager, false)
    }

    companion object {
        /** The running test's server: tests control it (live event status, paid purchases, sign-ins...). */
        var server: ApiServer? = null
            private set

        /** Signs the seed catalogue's viewer (customer 501) in, as the app keeps a sign-in. */
        fun signInViewer() {
            val token = server!!.accounts.signIn("viewer@streamco.example")
            VHXApplication.preferences.privateOAuthToken = OAuthToken(token.access, token.refresh)
            VHXApplication.preferences.userId = "501"
        }

        /** The host's part: an H.264 decoder registered with Robolectric (which has none), passing samples through. */
        fun registerH264Decoder() {
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)
            val levels = arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel51 })
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false)
                    .setProfileLevels(levels).setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).build()).build())
            ShadowMediaCodec.addDecoder("test.avc.decoder", ShadowMediaCodec.CodecConfig(200_000, 200_000) { input, output -> output.put(input) })
        }
    }
}
