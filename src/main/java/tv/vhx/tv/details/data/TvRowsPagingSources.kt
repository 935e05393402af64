/*
 * Builds the rows under an item's details screen. Each subclass supplies its list of rows, and the
 * base class returns all of them as one page with no keys. Card rows fetch their items through
 * lambdas that call the site API, and the first rows are told to preload. Any exception thrown
 * while building the rows becomes a load error.
 */
package tv.vhx.tv.details.data

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.Row
import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.reactive.awaitLast
import kotlinx.coroutines.rx2.await
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.row.CollectionItemsListRow
import tv.vhx.tv.row.CollectionItemsListRow.CollectionItemsSource
import tv.vhx.tv.row.LatestLiveEventVideoRow
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/** The rows under an item's details, all in one page; the first [PRELOADED_ROWS] rows come filled. */
abstract class TvRowsPagingSource : PagingSource<Int, Row>() {
    protected abstract suspend fun rows(): List<Row>

    override fun getRefreshKey(state: PagingState<Int, Row>): Int? = null

    /**
     * A single page with no prev or next key, so no further loads follow.
     */
    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Row> = try {
        val rows = rows()
        // Only card rows among the first three are preloaded. A live event's latest-video row
        // takes one of those three places without being preloaded.
        rows.take(PRELOADED_ROWS).filterIsInstance<CollectionItemsListRow>().forEach { it.collectionItemsSource.preload() }
        LoadResult.Page(rows, prevKey = null, nextKey = null)
    } catch (e: Exception) {
        LoadResult.Error(e)
    }

    /**
     * The row index becomes the header id, and a null title becomes an empty header. count and
     * fetch are passed through to the row's source.
     */
    protected fun itemsRow(index: Int, title: String?, parent: ContextParent?, count: Int, fetch: suspend () -> List<Item>) =
        CollectionItemsListRow(HeaderItem(index.toLong(), title.orEmpty()), CollectionItemsSource(parent, count, fetch))

    /**
     * Fetches only the first page of up to PAGE_SIZE items, forcing an update. It waits for the
     * stream's last emission.
     */
    protected suspend fun collectionItems(collection: Collection): List<Item> =
        BrandInteractor.siteApiClient.collection(collection.id).items(1, PAGE_SIZE, forceUpdate = true).awaitLast().items

    /**
     * The title defaults to the collection's own title, and the count comes from the collection's
     * itemsCount.
     */
    protected fun collectionRow(index: Int, collection: Collection, title: String? = collection.title) =
        itemsRow(index, title, ContextParent.Collection.Canonical(collection), collection.itemsCount) { collectionItems(collection) }

    companion object {
        const val PRELOADED_ROWS = 3
        const val PAGE_SIZE = 50
        /**
         * Resolves strings through the application context, so this works without an Activity.
         */
        fun string(id: Int): String = VHXApplication.context.getString(id)
    }
}

/** A series: a row of episodes per season. */
class TvSeriesRowPagingSource(private val series: Collection) : TvRowsPagingSource() {
    /**
     * Items of the series that are not collections are dropped. Each season's position becomes its
     * row index.
     */
    override suspend fun rows(): List<Row> =
        collectionItems(series).filterIsInstance<Collection>().mapIndexed { index, season -> collectionRow(index, season) }
}

/** A movie: its extras (the collection's items). */
class TvMovieRowPagingSource(private val movie: Collection) : TvRowsPagingSource() {
    override suspend fun rows(): List<Row> = listOf(collectionRow(0, movie, string(R.string.tv_details_extras_row)))
}

/** A playlist: its videos, reached from the playlist. */
class TvPlaylistRowPagingSource(private val playlist: ItemContext<Collection>) : TvRowsPagingSource() {
    override suspend fun rows(): List<Row> = listOf(collectionRow(0, playlist.item))
}

/** Any other collection: its videos in one row. */
class TvSingleVideosRowsPagingSource(private val collection: Collection) : TvRowsPagingSource() {
    override suspend fun rows(): List<Row> = listOf(collectionRow(0, collection))
}

/** A product: the collections and videos it sells. */
class TvOttProductRowsPagingSource(private val product: OTTProduct) : TvRowsPagingSource() {
    /**
     * This row has no context parent and takes its count from the product.
     */
    override suspend fun rows(): List<Row> = listOf(itemsRow(0, string(R.string.tv_details_product_row), null, product.itemsCount) {
        BrandInteractor.siteApiClient.product(product.id).items(1, PAGE_SIZE, forceUpdate = true).awaitLast().items
    })
}

/** A live event: its latest (live or upcoming) video, then its past broadcasts. */
class TvLiveEventRowsPagingSource(private val liveEvent: LiveEvent) : TvRowsPagingSource() {
    /**
     * The latest-video row appears only when the event has a latest video. The past-broadcasts row
     * is always present with header id 1 and a fixed count of 1.
     */
    override suspend fun rows(): List<Row> = listOfNotNull(
        liveEvent.latestVideo?.let { LatestLiveEventVideoRow(HeaderItem(0, string(R.string.tv_details_live_row)), it) },
        itemsRow(1, string(R.string.tv_details_past_videos_row), null, 1) {
            BrandInteractor.siteApiClient.liveEvent(liveEvent.id).pastVideos(1, PAGE_SIZE).await().items
        },
    )
}
