/*
 * Turns the site's reactive collection items API into a coroutine flow of plain item lists for one
 * page.
 */
package tv.vhx.tv.home.explore.data

import com.valrebex.player.ott.models.Item
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.reactive.asFlow
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.util.Branded

/** A collection's items: the cached page first, then the server's. */
class CollectionItemsRepository @Inject constructor() {
    /**
     * The page and page size go to the API as given, and each emission of the publisher becomes
     * one list.
     */
    fun getItems(collection: Collection, page: Int, pageSize: Int): Flow<List<Item>> =
        VimeoOTTApiClient.site(Branded.siteId).collection(collection.id).items(page, pageSize).asFlow().map { it.items }
}
