/*
 * Checks that the remote site client for site 1001 reads the catalogue served by the test app's
 * ApiServer: a category page with its pagination, a collection's type, and the items of a movie
 * collection and a series collection.
 */
package tv.vhx.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.api.client.remote.VimeoOTTRemoteApiClient
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.video.Video

/** The remote client reads the catalogue of the stand-in server that the test app starts. */
@RunWith(RobolectricTestRunner::class)
class RemoteCatalogueTest {

    private val site = VimeoOTTRemoteApiClient.SiteRemoteAPIClient("1001")

    @Test
    fun readsCategoriesAndCollectionItems() {
        val categories = site.categories(1, 11, 2).blockingGet()
        // Only two titles come back while the total is 4 and next is 2, so the server splits the
        // four categories into pages.
        assertEquals(listOf("Featured", "New Episodes"), categories.items.map { it.title })
        assertEquals(4, categories.pagination.total)
        assertEquals(2, categories.pagination.next)

        val movie = site.collection(41).blockingGet()
        assertEquals("movie", movie.type)
        // The movie's items mix Video and ExtraFile, so each element is cast or type-checked on
        // its own.
        val items = site.collectionApi(41).items(1, null, null).blockingGet().items
        assertEquals("Northern Lights", (items[0] as Video).title)
        assertTrue(items[1] is ExtraFile)
        // Every item of collection 31 is cast to Collection, so any non-collection item fails the
        // test with a ClassCastException.
        val seasons = site.collectionApi(31).items(1, null, null).blockingGet().items.map { (it as Collection).title }
        assertEquals(listOf("Season 1", "Season 2"), seasons)
    }
}
