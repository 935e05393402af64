/*
 * Holds the state of the browse screen and exposes it as flows: a paged list of category rows, a
 * featured row, a resume row and a notification row. The paging source reports the featured
 * collection through callbacks into featuredCollectionState. The resume manager's refresh fills
 * resumeCollectionState. Both states are mapped into row lists and then combined into the header
 * rows. The item sources for each row are kept in categoryItemsSourceMap and
 * featuredRowItemsSource, so a row keeps its source across emissions. reloadBrowse resets that
 * shared state unless rows stay mounted, then invalidates the pager and reloads the resume row.
 */
package tv.vhx.browse

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.paging.InvalidatingPagingSourceFactory
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import androidx.paging.map
import com.valrebex.player.ott.models.Item
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.shareIn
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionWithItems
import tv.vhx.api.models.video.Video
import tv.vhx.controllers.UserController
import tv.vhx.tv.home.explore.data.LiveContentStatusChecker
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

class BrowseContentViewModel(siteId: Long, private var hubId: Long?) : ViewModel() {

    /**
     * productId is passed to the view model as its siteId, and hubId becomes the initial hub.
     */
    class Factory(val productId: Long, val hubId: Long?) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because create returns this view model whatever modelClass is
         * asked for.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = BrowseContentViewModel(productId, hubId) as T
    }

    companion object {
        /**
         * Used as the row limit for every items source. In the resume row, index 12 becomes the
         * "see more" entry and later indexes are dropped, so that row holds at most 13 entries.
         */
        const val MAX_ITEMS_PER_ROW = 12
    }

    private val siteApiClient = VimeoOTTApiClient.site(siteId)
    fun getSiteApiClient(): VimeoOTTApiClient.SiteApiClient = siteApiClient

    /**
     * Its callback refreshes refreshNotificationRowFlow, which makes notificationRowFlow emit a
     * new NotificationRow.
     */
    internal val notificationsController = NotificationsController { refreshNotificationRowFlow.refresh() }
    /**
     * Holds the current resume subscription so that reloadResumeRow can dispose of it before
     * starting another one.
     */
    private var resumeRefreshDisposable: Disposable? = null
    /**
     * Assigned each time featuredRowsState maps a Ready collection and cleared by reloadBrowse.
     * The live status checker below reads it.
     */
    internal var featuredRowItemsSource: CollectionItemsSource<BrowseRowItem>? = null
    /**
     * The lambda gives the checker the set of items currently in the featured row. Only RowItem
     * entries count, so extras, "see more" and placeholders are skipped. It yields null while
     * there is no featured source or no current value.
     */
    internal val liveContentStatusChecker = LiveContentStatusChecker(viewModelScope,
                                                                     {
                                                                         featuredRowItemsSource?.currentValue
                                                                             ?.mapNotNull { (it as? BrowseRowItem.RowItem)?.itemContext?.item }
                                                                             ?.toSet()
                                                                     },
                                                                     siteApiClient)
    private val refreshNotificationRowFlow = RefreshableFlowSource<Unit>(null)

    /**
     * Stays Loading until the paging source reports. Ready(null) means there is no featured
     * collection.
     */
    private val featuredCollectionState = MutableStateFlow<RowState<Collection>>(RowState.Loading)
    /**
     * Ready(null) stands for a missing or empty resume list, so that row is hidden.
     */
    private val resumeCollectionState = MutableStateFlow<RowState<CollectionWithItems<Item>>>(RowState.Loading)
    internal val compositeDisposable = CompositeDisposable()
    /**
     * Builds a new CategoriesPagingSource on each invalidation and reads hubId at that moment, so
     * a hub set by reloadBrowse takes effect.
     */
    private val browsePagingSourceFactory = InvalidatingPagingSourceFactory {
        CategoriesPagingSource(siteApiClient, hubId,
                               { collection ->
                                   featuredCollectionState.value = RowState.Ready(collection)
                               },
                               {
                                   // Only moves Loading to Ready(null). If the first callback has
                                   // already set Ready(collection), that collection is kept rather
                                   // than overwritten.
                                   featuredCollectionState.compareAndSet(RowState.Loading, RowState.Ready(null))
                               })
    }

    /**
     * Loads pages of 25 categories and fetches the next page when within 3 rows of the end.
     */
    private val categoriesPager = Pager(
        PagingConfig(pageSize = 25,
                     prefetchDistance = 3,
                     enablePlaceholders = false),
        pagingSourceFactory = browsePagingSourceFactory
    )

    /**
     * Keyed by collection id and filled through getOrPut in categoriesFlow, so a category row
     * reuses its items source when pages are re-emitted. reloadBrowse clears it unless rows stay
     * mounted.
     */
    internal val categoryItemsSourceMap = HashMap<Long, ItemsSource<BrowseRowItem>>()

    /**
     * This flow is cold, so each collector (featuredRowFlow and headerRowsFlow) runs the mapping
     * and the start/stop hooks of the live content checker on its own. Every Ready collection
     * builds a fresh FeaturedItemsSource.
     */
    private val featuredRowsState: Flow<RowState<List<BrowseRow.CategoryRow>>> = featuredCollectionState
        .map { collectionState ->
            when (collectionState) {
                is RowState.Ready -> {
                    val featuredRowCollection = collectionState.value
                    if (featuredRowCollection == null) {
                        RowState.Ready<List<BrowseRow.CategoryRow>>(null)
                    } else {
                        // The view model is passed in so that the source can combine its items
                        // with liveContentStatusChecker.updatedItems.
                        val itemsSource = FeaturedItemsSource(this,
                                                              featuredRowCollection,
                                                              siteApiClient,
                                                              MAX_ITEMS_PER_ROW,
                                                              viewModelScope,
                                                              FeaturedRowItemMapper,
                                                              FeaturedExtraRowItemMapper,
                                                              SeeMoreRowItemMapper,
                                                              PlaceholderRowItemMapper)
                        // Published so that the live status checker lambda sees the items of this
                        // source.
                        featuredRowItemsSource = itemsSource
                        RowState.Ready<List<BrowseRow.CategoryRow>>(listOf(BrowseRow.CategoryRow(featuredRowCollection.id,
                                                                                                 featuredRowCollection,
                                                                                                 itemsSource)))
                    }
                }
                else -> RowState.Loading
            }
        }
        .onStart { liveContentStatusChecker.startCheck() }
        .onCompletion { liveContentStatusChecker.stopCheck() }

    /**
     * Drops Loading states and turns "no featured collection" into an empty list.
     */
    private val featuredRowFlow: Flow<List<BrowseRow.CategoryRow>> = featuredRowsState
        .filterIsInstance<RowState.Ready<List<BrowseRow.CategoryRow>>>()
        .map { collectionState -> collectionState.value.orEmpty() }

    /**
     * cachedIn keeps the loaded pages in viewModelScope, so a new collector receives them without
     * a reload.
     */
    private val categoriesFlow: Flow<PagingData<BrowseRow.CategoryRow>> = categoriesPager.flow.map { pagingData ->
        pagingData.map { collection ->
            BrowseRow.CategoryRow(collection.id,
                                  collection,
                                  categoryItemsSourceMap.getOrPut(collection.id) {
                                      // No preloaded items are passed here, unlike the resume row,
                                      // so the source starts empty.
                                      CollectionItemsSource(siteApiClient,
                                                            collection,
                                                            viewModelScope,
                                                            null,
                                                            MAX_ITEMS_PER_ROW,
                                                            FeaturedRowItemMapper,
                                                            FeaturedExtraRowItemMapper,
                                                            SeeMoreRowItemMapper,
                                                            PlaceholderRowItemMapper)
                                  })
        }
    }.cachedIn(viewModelScope)

    /**
     * Shared lazily with replay 1. The mapping therefore runs once per resume state, however many
     * collectors there are.
     */
    private val resumeRowsState: Flow<RowState<List<BrowseRow.CategoryRow>>> = resumeCollectionState
        .map { collectionState ->
            when (collectionState) {
                is RowState.Ready -> {
                    val items = collectionState.value
                    if (items == null) {
                        RowState.Ready<List<BrowseRow.CategoryRow>>(null)
                    } else {
                        // Items that do not supply their own parent are given this Resume parent.
                        val resume = ContextParent.Collection.Resume(items.collection)

                        // Keeps the first MAX_ITEMS_PER_ROW items and puts a "see more" entry after them.
                        fun itemsMapper(list: List<Item>): List<BrowseRowItem> = list.mapIndexedNotNull { index, item ->
                            when {
                                // Example: with 20 items, indexes 0 to 11 become rows, index 12
                                // becomes "see more", and indexes 13 to 19 are dropped.
                                index == MAX_ITEMS_PER_ROW -> BrowseRowItem.SeeMoreRowItem(items.collection)
                                index > MAX_ITEMS_PER_ROW -> null
                                item is ExtraFile -> BrowseRowItem.ExtraRowItem(ItemContext(item, resume))
                                // A Video keeps its inferred parent and falls back to the resume
                                // parent only when inferContextParent returns null.
                                item is Video -> BrowseRowItem.RowItem(ItemContext(item, item.inferContextParent() ?: resume))
                                else -> BrowseRowItem.RowItem(ItemContext(item, resume))
                            }
                        }

                        // The mapped resume items are handed over as the initial list, so the row
                        // can show them straight away.
                        RowState.Ready<List<BrowseRow.CategoryRow>>(listOf(BrowseRow.CategoryRow(items.collection.id,
                                                                                                 items.collection,
                                                                                                 CollectionItemsSource(siteApiClient,
                                                                                                                       items.collection,
                                                                                                                       viewModelScope,
                                                                                                                       itemsMapper(items.itemsPage.items),
                                                                                                                       MAX_ITEMS_PER_ROW,
                                                                                                                       FeaturedRowItemMapper,
                                                                                                                       FeaturedExtraRowItemMapper,
                                                                                                                       SeeMoreRowItemMapper,
                                                                                                                       PlaceholderRowItemMapper))))
                    }
                }
                else -> RowState.Loading
            }
        }
        // When sharing, we must ensure the most recent result is emitted immediately to new collectors.
        .shareIn(viewModelScope, SharingStarted.Lazily, replay = 1)

    /**
     * Emits loading while either side is Loading. For example, featured Ready with resume Loading
     * gives (null, null, true). Both Ready passes their values through, and any other pair gives
     * empty rows that are not loading.
     */
    private val headerRowsFlow: Flow<BrowseHeaderRows> = combine(featuredRowsState, resumeRowsState) { featuredState, resumeState ->
        when {
            featuredState is RowState.Ready && resumeState is RowState.Ready -> BrowseHeaderRows(featuredState.value, resumeState.value, false)
            featuredState is RowState.Loading || resumeState is RowState.Loading -> BrowseHeaderRows(null, null, true)
            else -> BrowseHeaderRows(null, null, false)
        }
    }

    /**
     * Each refresh emits a new NotificationRow that wraps the same controller.
     */
    private val notificationRowFlow: Flow<BrowseRow.NotificationRow> = refreshNotificationRowFlow.flow.map {
        BrowseRow.NotificationRow(notificationsController)
    }

    fun getFeaturedRowFlow(): Flow<List<BrowseRow.CategoryRow>> = featuredRowFlow
    fun getCategoriesFlow(): Flow<PagingData<BrowseRow.CategoryRow>> = categoriesFlow
    fun getHeaderRowsFlow(): Flow<BrowseHeaderRows> = headerRowsFlow
    fun getNotificationRowFlow(): Flow<BrowseRow.NotificationRow> = notificationRowFlow

    override fun onCleared() {
        super.onCleared()
        // Clearing disposes of the resume subscription, which reloadResumeRow added to this
        // container.
        compositeDisposable.clear()
    }

    fun refreshNotificationRowFlow() {
        refreshNotificationRowFlow.refresh()
    }

    /**
     * hubId defaults to null, so a call with no arguments also clears the hub. With
     * keepRowsMounted set, the existing sources and states stay so rows remain on screen while new
     * data loads. The pager is invalidated and the resume row reloaded in both cases.
     */
    fun reloadBrowse(hubId: Long? = null, keepRowsMounted: Boolean = false) {
        this.hubId = hubId
        if (!keepRowsMounted) {
            categoryItemsSourceMap.clear()
            featuredRowItemsSource = null
            // Resetting both states makes headerRowsFlow report loading until both states are
            // Ready again.
            featuredCollectionState.value = RowState.Loading
            resumeCollectionState.value = RowState.Loading
        }
        browsePagingSourceFactory.invalidate()
        reloadResumeRow()
    }

    fun reloadResumeRow() {
        UserController.withResumeManager {
            // Disposing the previous refresh first stops a slower, older result from overwriting a
            // newer one.
            resumeRefreshDisposable?.dispose()

            // The error argument is ignored. When the refresh fails, items arrives as null, so the
            // row becomes Ready(null), the same as an empty list.
            resumeRefreshDisposable = it.refresh()
                .subscribe { items, _ ->
                    resumeCollectionState.value = RowState.Ready(items.takeUnless { it == null || it.itemsPage.items.isEmpty() })
                }
                .addTo(compositeDisposable)
        }
    }
}
