/*
 * Reads, once per collection, the ids of the signed-in user's purchases for the explore cards'
 * lock check.
 */
package tv.vhx.tv.home.explore.data

import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.rx2.await
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.util.Branded

/** The products the signed-in user has bought: their items show unlocked. */
class ProductRepository @Inject constructor() {
    val unlockedProductIds: Flow<Set<Long>> = flow {
        val userId = VHXApplication.preferences.userId
        // No user id means no request and an empty set, so every card that has products shows
        // locked. A failing request reaches the collector.
        emit(if (userId.isNullOrEmpty()) emptySet() else
            VimeoOTTApiClient.site(Branded.siteId).user(userId).purchasesApi.items().await().items.map { it.id }.toSet())
    }
}
