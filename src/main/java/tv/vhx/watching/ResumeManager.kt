package tv.vhx.watching

import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.collection.CollectionWithItems
import tv.vhx.controllers.PlayStateController.updatePlayStatesCollectionItemsPage

/**
 * The signed-in user's "Continue Watching" (collection -1): the videos they started, newest first,
 * as the server tracks them. A refresh stores the page and its play states.
 */
class ResumeManager(private val resumeApi: VimeoOTTApiClient.ResumeApiClient) {

    private val collection = Collection(ID, "Continue Watching", type = CollectionType.PLAYLIST)

    val asyncCollection: Single<Collection> get() = Single.just(collection)

    fun refresh(pageSize: Int? = null): Single<CollectionWithItems<Item>> =
        resumeApi.items(1, pageSize).updatePlayStatesCollectionItemsPage()
            .flatMap { VimeoOTTLocalStorage.CollectionStorage(ID).saveItems(it, 1) }
            .map { CollectionWithItems<Item>(collection, it) }
            .subscribeOn(Schedulers.io())

    private companion object {
        const val ID = -1L
    }
}
