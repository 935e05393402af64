/*
 * Each add or remove calls the server, then reads the list back into storage, and only after both
 * succeed sends the analytics event. Lookups first wait for one successful read. Failures are
 * ignored there, so they fall back to what storage holds.
 */
package tv.vhx.lists.mylist

import com.valrebex.player.ott.models.Item
import io.reactivex.Completable
import io.reactivex.Single
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.ui.item.ItemContext

/**
 * The signed-in user's watchlist ("My List", collection -2): kept on the server, with the copy in
 * storage that lookups read. The copy is read from the server before the first lookup and after
 * each change.
 */
class MyListManager(private val myListApi: VimeoOTTApiClient.MyListApiClient) {

    private val storage = VimeoOTTLocalStorage.CollectionStorage(ID)

    /**
     * Built locally with a fixed title; no server call.
     */
    val asyncCollection: Single<Collection> get() = Single.just(Collection(ID, "My List", type = CollectionType.PLAYLIST))

    /**
     * Volatile so a flag set on an Rx thread is seen by lookups on other threads.
     */
    @Volatile
    private var isSynced = false

    /**
     * Deferred so the flag is checked at each subscription. A failed read leaves the flag false,
     * so the next lookup tries again.
     */
    private val synced = Completable.defer {
        if (isSynced) Completable.complete() else sync().doOnComplete { isSynced = true }
    }.onErrorComplete()

    private fun sync(): Completable = myListApi.items().flatMap { storage.saveItems(it, 1) }.ignoreElement()

    fun isOnMyList(item: Item): Single<Boolean> = synced.andThen(storage.collectionContains(item))

    fun addToWatchlist(itemContext: ItemContext<*>, screen: Screen): Completable =
        change(itemContext.item, screen, PlatformEventType.ADD_TO_WATCHLIST, myListApi::add)

    fun removeFromWatchlist(itemContext: ItemContext<*>, screen: Screen): Completable =
        change(itemContext.item, screen, PlatformEventType.REMOVE_FROM_WATCHLIST, myListApi::remove)

    /**
     * The key follows the item's type; e.g. LiveEvent 42 sends {"live_event_id": "42"}. Analytics
     * reports anything but a Collection as a Video.
     */
    private fun change(item: Item, screen: Screen, event: PlatformEventType, call: (HashMap<String, String>) -> Completable): Completable {
        val key = when (item) {
            is Collection -> "collection_id"
            is LiveEvent -> "live_event_id"
            else -> "video_id"
        }
        // Refreshes storage after the change without setting the flag.
        return call(hashMapOf(key to item.id.toString())).andThen(sync()).doOnComplete {
            val type = if (item is Collection) AnalyticsItemType.Collection else AnalyticsItemType.Video
            AnalyticsClient.sendEvent(event, screen, itemId = item.id, itemType = type, itemTitle = item.title)
        }
    }

    private companion object {
        const val ID = -2L
    }
}
