/*
 * Polls the site for fresh copies of live events so their cards can show current data. startCheck
 * runs a single loop in the given scope and cancels any earlier one; stopCheck ends it.
 */
package tv.vhx.tv.home.explore.data

import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.reactive.awaitFirst
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.VimeoOTTApiClient.FetchPriorityStrategy
import tv.vhx.api.models.live.LiveEvent

/**
 * While started, fetches the live events among the items [items] gives every [INTERVAL_MS] and
 * publishes the fresh copies in [updatedItems], by id.
 */
class LiveContentStatusChecker(
    private val scope: CoroutineScope,
    private val items: () -> Set<Item>?,
    private val siteApiClient: VimeoOTTApiClient.SiteApiClient
) {
    private val updates = MutableStateFlow<Map<Long, Item>>(emptyMap())
    val updatedItems: StateFlow<Map<Long, Item>> = updates
    private var job: Job? = null

    fun startCheck() {
        job?.cancel()
        job = scope.launch {
            while (isActive) {
                // Sleeps before each round, so the first check comes 30 s after startCheck.
                delay(INTERVAL_MS)
                // Only LiveEvent items are fetched, forced from the server. An event whose fetch
                // fails is left out of this round, and a null item set fetches nothing.
                val fresh = items().orEmpty().filterIsInstance<LiveEvent>().mapNotNull { event ->
                    runCatching { siteApiClient.liveEvent(event.id).get(FetchPriorityStrategy.REMOTE).awaitFirst() }.getOrNull()
                }
                // Fresh copies replace older ones by id and earlier entries stay, so the map only
                // grows; an empty round leaves it as is.
                if (fresh.isNotEmpty()) updates.value = updates.value + fresh.associateBy { it.id }
            }
        }
    }

    fun stopCheck() {
        job?.cancel()
        job = null
    }

    private companion object {
        const val INTERVAL_MS = 30_000L
    }
}
