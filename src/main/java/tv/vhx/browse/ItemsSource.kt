package tv.vhx.browse

import androidx.lifecycle.viewModelScope
import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.reactive.asFlow
import kotlinx.coroutines.rx2.await
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionWithItems
import tv.vhx.api.models.video.Video
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/** The items of a browse row: [flow] gives them, [load] (re)fetches them. */
interface ItemsSource<T> {
    val flow: Flow<List<T?>>
    fun load()
}

/**
 * The first [limit] items of [collection], then a "see more" cell when it has more. Placeholders
 * stand in until the first page arrives, unless [initial] items are given.
 */
open class CollectionItemsSource<T>(
    private val siteApiClient: VimeoOTTApiClient.SiteApiClient,
    val collection: Collection,
    private val scope: CoroutineScope,
    initial: List<T>?,
    private val limit: Int,
    private val regularItemTransform: (ItemContext<Item>, Int) -> T,
    private val extraFileTransform: (ItemContext<ExtraFile>, Int) -> T,
    private val seeMoreTransform: (Collection) -> T,
    private val placeholderTransform: (Int) -> T
) : ItemsSource<T> {

    private val state = MutableStateFlow<List<T?>?>(initial)
    private var job: Job? = null

    val currentValue: List<T?>? get() = state.value

    override val flow: Flow<List<T?>> = state.map { it ?: List(limit, placeholderTransform) }

    /** The viewer's own lists (negative ids, e.g. continue watching) have no site page: they keep their [initial] items. */
    override fun load() {
        if (job?.isActive == true || collection.id < 0) return
        job = scope.launch {
            siteApiClient.collection(collection).items(pageSize = limit + 1).asFlow().catch { }.collect { page ->
                state.value = page.items.take(limit).mapIndexed { index, item ->
                    if (item is ExtraFile) extraFileTransform(ItemContext(item), index) else regularItemTransform(ItemContext(item), index)
                } + listOfNotNull(seeMoreTransform(collection).takeIf { page.items.size > limit || page.pagination.next != null })
            }
        }
    }
}

/** A category's items for the featured rows, [pageSize] at most. */
internal class FeaturedRowsItemsSource(
    collectionWithItems: Collection,
    siteApiClient: VimeoOTTApiClient.SiteApiClient,
    pageSize: Int,
    scope: CoroutineScope
) : CollectionItemsSource<BrowseRowItem>(siteApiClient, collectionWithItems, scope, null, pageSize, FeaturedRowItemMapper,
                                         FeaturedExtraRowItemMapper, SeeMoreRowItemMapper, PlaceholderRowItemMapper)

/** Turns a category into its row, keeping one items source per category in the view model. */
class CategoriesPagingTransform(private val viewModel: BrowseContentViewModel) : suspend (Any) -> Any {
    override suspend fun invoke(value: Any): Any {
        val collection = value as Collection
        return BrowseRow.CategoryRow(collection.id, collection, viewModel.categoryItemsSourceMap.getOrPut(collection.id) {
            FeaturedRowsItemsSource(collection, viewModel.getSiteApiClient(), BrowseContentViewModel.MAX_ITEMS_PER_ROW, viewModel.viewModelScope)
        })
    }
}

/** The resume row's cells: the first items, then "see more" when there are more. */
fun resumeItemsMapper(collectionWithItems: CollectionWithItems<Item>, parent: ContextParent.Collection.Resume, list: List<Item>): List<BrowseRowItem> =
    list.take(BrowseContentViewModel.MAX_ITEMS_PER_ROW).map { item ->
        when (item) {
            is ExtraFile -> BrowseRowItem.ExtraRowItem(ItemContext(item, parent))
            is Video -> BrowseRowItem.RowItem(ItemContext(item, item.inferContextParent() ?: parent))
            else -> BrowseRowItem.RowItem(ItemContext(item, parent))
        }
    } + listOfNotNull(BrowseRowItem.SeeMoreRowItem(collectionWithItems.collection).takeIf { list.size > BrowseContentViewModel.MAX_ITEMS_PER_ROW })

/** A value that [flow] gives again on each [refresh]. */
class RefreshableFlowSource<T>(private val value: T?) {
    private val refreshes = MutableStateFlow(0)
    val flow: Flow<T?> = refreshes.map { value }
    fun refresh() {
        refreshes.value++
    }
}

/**
 * The site's categories (of content hub [hubId]), page by page. The first page hands the featured
 * category to [onFeatured] (or calls [onNoFeatured]) and leaves it out of the list.
 */
class CategoriesPagingSource(
    private val siteApiClient: VimeoOTTApiClient.SiteApiClient,
    private val hubId: Long?,
    private val onFeatured: (Collection) -> Unit,
    private val onNoFeatured: () -> Unit
) : PagingSource<Int, Collection>() {

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Collection> = try {
        val page = params.key ?: 1
        val result = siteApiClient.categories(page, hubId, PAGE_SIZE).await()
        val featured = result.items.firstOrNull { it.isFeatured }.takeIf { page == 1 }
        if (page == 1) featured?.let(onFeatured) ?: onNoFeatured()
        LoadResult.Page(result.items.filter { it !== featured }, null, if (result.pagination.next != null) page + 1 else null)
    } catch (e: Exception) {
        LoadResult.Error(e)
    }

    override fun getRefreshKey(state: PagingState<Int, Collection>): Int? = null

    private companion object {
        const val PAGE_SIZE = 25
    }
}

/** The collection the video belongs to, when it has one. */
fun Video.inferContextParent(): ContextParent? = canonicalCollection?.let { ContextParent.Collection.Canonical(it) }
