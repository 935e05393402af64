/*
 * Runs the Branded site's client against the test app's ApiServer. One test reads the catalogue
 * with the REMOTE and COMBINED fetch strategies, first while the server is up and then after it
 * stops. The other signs the viewer in and checks that watchlist changes and resume points show up
 * both on the server's profile and in what the client returns. Each test gets its own server from
 * the test app.
 */
package tv.vhx.api.client

import java.net.ConnectException
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.TestVHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient.FetchPriorityStrategy.COMBINED
import tv.vhx.api.client.VimeoOTTApiClient.FetchPriorityStrategy.REMOTE
import tv.vhx.api.models.video.Video
import tv.vhx.controllers.UserController
import tv.vhx.stubs.server.now
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Branded
import tv.vhx.stubs.server.PlayState as ServerPlayState

@RunWith(RobolectricTestRunner::class)
class VimeoOTTApiClientTest {

    /**
     * This is a getter, not a stored value, because TestVHXApplication starts a new server on each
     * app onCreate and it must be read afresh.
     */
    private val server get() = TestVHXApplication.server!!
    private val site get() = VimeoOTTApiClient.site(Branded.siteId)

    /** The catalogue loads from the server, and COMBINED serves it from Room once the server is down. */
    @Test
    fun catalogueLoadsAndComesFromStorageWhenTheServerIsDown() {
        assertEquals(listOf("Featured", "New Episodes", "Movies", "Staff Picks"), site.categories(1, null, null).blockingGet().items.map { it.title })
        assertEquals("movie", site.collection(41).get(REMOTE).blockingGet().type)
        // items() emits more than once. blockingLast waits for the final page, which is the remote
        // one while the server is up.
        val items = site.collection(41).items().blockingLast().items
        assertEquals("Northern Lights", (items[0] as Video).title)
        assertEquals("Coastline", site.video(101).get(REMOTE).blockingFirst().title)
        assertEquals("Launch Night Live", site.liveEvent(61).get(REMOTE).blockingFirst().title)

        // From here on every remote request fails to connect. Only what the reads above left in
        // storage can answer.
        server.stop()
        // Collection 21 is never fetched on its own above. COMBINED still returns it, so the
        // category list's read is what stored it.
        assertEquals("Featured", site.collection(21).get(COMBINED).blockingGet().title)
        assertEquals("Northern Lights", site.collection(41).get(COMBINED).blockingGet().title)
        // The stored page comes first; the failed remote one then ends the stream with its error.
        val offline = site.collection(41).items().test().apply { awaitTerminalEvent(20, TimeUnit.SECONDS) }
        offline.assertError(ConnectException::class.java)
        // The first emission, taken before the error, carries the same ids in the same order as
        // the online page.
        assertEquals(items.map { it.id }, offline.values().first().items.map { it.id })
        assertEquals("Coastline", site.video(101).get(COMBINED).blockingFirst().title)
        assertEquals("Launch Night Live", site.liveEvent(61).get(COMBINED).blockingFirst().title)
    }

    /** A signed-in user's watchlist and resume points go through the server and storage. */
    @Test
    fun watchlistAndResumePointsRoundTrip() {
        TestVHXApplication.signInViewer()
        // This is the server's own profile 0 of customer 501, so the assertions below read server
        // state directly rather than through the client.
        val profile = server.accounts.customers.getValue(501).profile(0)!!
        val video = site.video(101).get(REMOTE).blockingFirst()
        val myList = UserController.myListManager!!

        assertFalse(myList.isOnMyList(video).blockingGet())
        myList.addToWatchlist(ItemContext(video), Screen.VIDEO).blockingAwait()
        // The server records a watchlist entry as type and id, for example "video:101".
        assertEquals(listOf("video:101"), profile.watchlist)
        assertTrue(myList.isOnMyList(video).blockingGet())
        // Collection id -2 resolves to the signed-in user's list, titled "My List".
        assertEquals("My List", site.collection(-2).get().blockingGet().title)
        myList.removeFromWatchlist(ItemContext(video), Screen.VIDEO).blockingAwait()
        assertTrue(profile.watchlist.isEmpty())
        assertFalse(myList.isOnMyList(video).blockingGet())

        // A play state written straight into the server: 300 into video 102, not completed. The
        // refresh below must return it as the only resume item.
        profile.playStates[102] = ServerPlayState(300, false, now())
        val resume = UserController.resumeManager!!.refresh().blockingGet().itemsPage.items
        assertEquals(listOf(102L), resume.map { it.id })
        // A category's page asks for its resume video too (with type=category): the one started in it.
        assertEquals(listOf(102L), site.collection(22).resume().blockingGet().items.map { it.id })
        server.stop()
        // The server is down, so the 300 comes from what the earlier remote reads stored.
        assertEquals(300L, site.video(102).playState().blockingGet().timeCode)
    }
}
