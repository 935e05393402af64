/*
 * Turns a grid's content type into pages of items. ContentType says what to list and travels in a
 * Parcel, written and read field by field. create wraps loadPage in a CountableItemsPagingSource,
 * and loadPage picks the API for the type: the user's lists for the reserved collection ids, the
 * site's collection, or one of the searches.
 */
package tv.vhx.tv.itemsgrid

import android.os.Parcel
import android.os.Parcelable
import androidx.paging.PagingSource
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import kotlinx.coroutines.reactive.awaitLast
import kotlinx.coroutines.rx2.await
import tv.vhx.api.models.ItemListPage
import tv.vhx.controllers.UserController
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.data.CountableItemsPagingSource
import tv.vhx.ui.item.ItemContext

/** The paged items of a grid: a collection (the user's reserved ones included), a search, or a metadata search. */
class ItemsPagingSourceFactory(private val contentType: ContentType?) {

    /**
     * Each subtype writes its fields in writeToParcel, and its CREATOR reads them back in the same
     * order; changing one side alone misreads the parcel.
     */
    sealed class ContentType : Parcelable {
        /** -1 continue watching, -2 My List, -3 purchases; any other id is the site's collection. */
        data class Collection(val collectionId: Long, val ordering: String? = null) : ContentType() {
            override fun writeToParcel(dest: Parcel, flags: Int) { dest.writeLong(collectionId); dest.writeString(ordering) }
            /**
             * Naming the companion CREATOR gives the static CREATOR field that Android looks up
             * when unparcelling.
             */
            companion object CREATOR : ContentTypeCreator<Collection>() { override fun createFromParcel(source: Parcel) = Collection(source.readLong(), source.readString()) }
        }

        data class MetadataSearch(override val queryKey: String, override val queryValue: String) : ContentType(), SearchableMetadata {
            override fun writeToParcel(dest: Parcel, flags: Int) { dest.writeString(queryKey); dest.writeString(queryValue) }
            /**
             * Both strings are read as non-null, matching the non-null fields written above.
             */
            companion object CREATOR : ContentTypeCreator<MetadataSearch>() { override fun createFromParcel(source: Parcel) = MetadataSearch(source.readString()!!, source.readString()!!) }
        }

        sealed class Search : ContentType() {
            abstract val query: String
            /**
             * Shared by both searches: the query is the only field written.
             */
            override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(query)

            data class Videos(override val query: String) : Search() {
                companion object CREATOR : ContentTypeCreator<Videos>() { override fun createFromParcel(source: Parcel) = Videos(source.readString()!!) }
            }

            data class Collections(override val query: String) : Search() {
                companion object CREATOR : ContentTypeCreator<Collections>() { override fun createFromParcel(source: Parcel) = Collections(source.readString()!!) }
            }
        }

        override fun describeContents() = 0

        /**
         * Only a collection item yields a content type, with no ordering. Any other item gives
         * null, and loadPage then returns empty pages.
         */
        companion object {
            /** The items an item's page lists: a collection's; other items list none. */
            fun from(itemContext: ItemContext<*>): ContentType? = (itemContext.item as? tv.vhx.api.models.collection.Collection)?.let { Collection(it.id) }
        }
    }

    fun create(): CountableItemsPagingSource = CountableItemsPagingSource(::loadPage)

    /**
     * Returns a new source on each call, since paging needs a fresh source after each
     * invalidation.
     */
    fun itemsPagingSourceProvider(): PagingSource<Int, Item> = create()

    private suspend fun loadPage(page: Int, pageSize: Int): ItemListPage<out Item> {
        val site = BrandInteractor.siteApiClient
        // No type gives an empty page. The three reserved negative ids go through the user's API
        // client, and a null result there becomes an empty page. Any other id reads the site's
        // collection with a forced update and the given sort, waiting for the stream to finish and
        // keeping only its last page.
        return when (val type = contentType) {
            null -> ItemListPage()
            is ContentType.Collection -> when (type.collectionId) {
                -1L -> UserController.withUserApiClientAsync { resumeApi.items(page, pageSize).await() }
                -2L -> UserController.withUserApiClientAsync { myListApi.items(page, pageSize).await() }
                -3L -> UserController.withUserApiClientAsync { purchasesApi.items(page, pageSize).await() }
                else -> site.collection(type.collectionId).items(page, pageSize, forceUpdate = true, sortBy = type.ordering).awaitLast()
            } ?: ItemListPage()
            is ContentType.MetadataSearch -> site.searchApi.videos(type as SearchableMetadata, null, page, pageSize).await()
            is ContentType.Search.Videos -> site.searchApi.videos(type.query, null, page, pageSize).await()
            is ContentType.Search.Collections -> site.searchApi.collections(type.query, null, page, pageSize).await()
        }
    }
}

/** Reads a content type back from a parcel. */
abstract class ContentTypeCreator<T> : Parcelable.Creator<T> {
    /**
     * The generic T has no class at run time, so the array is made of Any and cast; it holds only
     * nulls until it is filled.
     */
    @Suppress("UNCHECKED_CAST")
    override fun newArray(size: Int): Array<T?> = arrayOfNulls<Any>(size) as Array<T?>
}
