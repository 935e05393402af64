package tv.vhx.tvod

import io.reactivex.Single
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType

/** The signed-in user's purchases and rentals ("Your purchases", collection -3). */
class PurchasesManager(val purchasesApi: VimeoOTTApiClient.PurchasesApiClient) {

    val asyncCollection: Single<Collection> get() = Single.just(Collection(-3, "Your purchases", type = CollectionType.PLAYLIST))
}
