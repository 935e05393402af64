package tv.vhx.tv.home

import android.content.Intent
import android.view.View
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.vhx.R
import tv.vhx.Screens
import tv.vhx.TestVHXApplication

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvHomeTest {

    @Test
    fun errorScreenShowsWhileTheServerIsDownAndRetryLoads() {
        val server = TestVHXApplication.server!!
        val port = server.port
        server.stop()
        val activity = Screens.launch(Intent.CATEGORY_LEANBACK_LAUNCHER)
        Screens.settle(1500)
        val retry = activity.findViewById<View>(R.id.retryButton)
        assertTrue(retry.isShown)

        server.start(port)
        retry.performClick()
        Screens.settle(3000)
        assertNull(activity.findViewById<View>(R.id.retryButton))
    }
}
