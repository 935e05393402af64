/*
 * Drives the browse screen by exposing the current hub, that hub's categories as paging data and
 * each category's card items. `uiState` combines the user's hub choice, the first nav type and the
 * hub list. For each hub it resolves, it creates or reuses a paging flow cached in
 * `hubCategoriesScope`. `getCategoryItems` caches one `StateFlow` per hub and collection, merging
 * loaded items with unlocked product ids. `reloadForProfileSwitch` drops both caches, replaces the
 * hub scope, resets selection and scroll, and restarts `uiState`.
 */
package tv.vhx.tv.home.explore.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import javax.inject.Inject
import kotlin.collections.emptyList
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.take
import tv.vhx.api.client.local.thumbnailbadges.ThumbnailBadgesConfig
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.overlayAssets
import tv.vhx.tv.home.explore.ContentHub
import tv.vhx.tv.home.explore.ContentHubNavType
import tv.vhx.tv.home.explore.ContentHubUiState
import tv.vhx.tv.home.explore.RestartableStateFlow
import tv.vhx.tv.home.explore.restartableStateIn
import tv.vhx.tv.home.explore.data.CollectionInfo
import tv.vhx.tv.home.explore.data.CollectionItemsRepository
import tv.vhx.tv.home.explore.data.ContentHubRepository
import tv.vhx.tv.home.explore.data.ProductRepository
import tv.vhx.ui.compose.LayoutModifiers

class BrowseViewModel @Inject constructor(
    contentHubRepository: ContentHubRepository,
    val collectionItemsRepository: CollectionItemsRepository,
    val productRepo: ProductRepository,
) : ViewModel() {

    /** Cache key of a category's items, built from the selected hub id and the collection id. */
    @JvmInline
    value class ItemsSourceKey private constructor(private val value: String) {
        /**
         * For hub id 3 and collection 7 the key is "3_7"; with no hub the template writes "null",
         * giving "null_7".
         */
        constructor(hub: ContentHub?, collection: Collection) : this("${hub?.id}_${collection.id}")
    }

    /**
     * Loaded once, eagerly at creation; collectors see null until the load emits.
     */
    val thumbnailBadgesFlow: StateFlow<ThumbnailBadgesConfig?> = flow<ThumbnailBadgesConfig?> {
        emit(ThumbnailBadgesConfig.load())
    }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Backing flow for the user selected hub. Holds `null` until a hub is selected.
     *
     * Collect [uiState] to have access to the default or user selected hub.
     */
    private val userSelectedHub = MutableStateFlow<ContentHub?>(null)

    /**
     * Keyed by `ContentHub` equality; entries live until a profile switch clears the map.
     */
    private val hubCategoriesPagingFlowMap = mutableMapOf<ContentHub, Flow<PagingData<CollectionInfo>>>()
    private var hubCategoriesScope = newHubCategoriesScope()

    /**
     * The `SupervisorJob` is a child of the ViewModel's job, so clearing the ViewModel cancels
     * this scope too. Cancelling this scope stops only the cached hub paging flows, and one
     * failing child does not cancel its siblings.
     */
    private fun newHubCategoriesScope(): CoroutineScope =
        CoroutineScope(viewModelScope.coroutineContext + SupervisorJob(viewModelScope.coroutineContext[Job]))

    /**
     * Entries are never evicted one by one; only `reloadForProfileSwitch` empties the map.
     */
    private val categoryItemsSourceMap = mutableMapOf<ItemsSourceKey, StateFlow<CardItemList>>()

    /** Last profile-switch reset key that has been handled. */
    var lastHandledProfileSwitchCount: Int? = null

    /** Last profile-switch reset key whose data reload has been started. */
    var lastReloadedProfileSwitchCount: Int? = null

    /**
     * Set only through `saveCategoriesScroll` and reset to 0 on a profile switch, so the UI can
     * restore the categories list position.
     */
    var savedCategoriesScrollIndex = 0
        private set

    var savedCategoriesScrollOffset = 0
        private set

    private val _profileSwitchResetKey = MutableStateFlow(0)
    /** Counter incremented on each profile switch. */
    val profileSwitchResetKey: StateFlow<Int> = _profileSwitchResetKey

    private val _visibleHubScrollOffset = MutableStateFlow(0)
    val visibleHubScrollOffset: StateFlow<Int> = _visibleHubScrollOffset

    /**
     * `take(1)` keeps only the first nav type. Because `uiState` subscribes eagerly, the lazy
     * start happens as soon as the ViewModel is built.
     */
    val hubNavType: SharedFlow<ContentHubNavType> = contentHubRepository.hubNavType
        .take(1)
        .shareIn(viewModelScope, started = SharingStarted.Lazily, replay = 1)

    val uiState: RestartableStateFlow<ContentHubUiState> = combine<ContentHub?, ContentHubNavType, List<ContentHub>, ContentHubUiState>(
        userSelectedHub,
        hubNavType,
        contentHubRepository.contentHubs
    ) { userSelectedHub, hubNavType, hubs ->
        val selectedHub = userSelectedHub ?: hubs.firstOrNull() ?: ContentHub.default
        // One paging flow per hub, cached in the current profile's scope, so switching back to a
        // hub reuses its loaded pages instead of fetching again.
        val hubCategories = hubCategoriesPagingFlowMap.getOrPut(selectedHub) {
            contentHubRepository.getHubCategoriesPagingDataFlow(selectedHub)
                .cachedIn(hubCategoriesScope)
        }
        // `combine` emits only after all three sources have emitted, so the state stays `Loading`
        // until the nav type and hub list arrive.
        ContentHubUiState.Content(
            selectedHub = selectedHub,
            hubNavType = hubNavType,
            contentHubs = hubs,
            hubCategoriesFlow = hubCategories
        )
    }
        .catch { emit(ContentHubUiState.Error(it)) }
        .restartableStateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = ContentHubUiState.Loading
        )

    fun saveCategoriesScroll(index: Int, offset: Int) {
        savedCategoriesScrollIndex = index
        savedCategoriesScrollOffset = offset
    }

    fun reportVisibleHubScrollOffset(offset: Int) {
        _visibleHubScrollOffset.value = offset
    }

    fun selectHub(selectedHub: ContentHub) {
        userSelectedHub.value = selectedHub
    }

    /**
     * Restarts collection of `uiState`, which re-runs the combine and can recover from `Error`.
     */
    fun reload() { uiState.restart() }

    /** Clears all cached state and re-fetches data after a profile switch. */
    fun reloadForProfileSwitch() {
        // The map is cleared before the old scope is cancelled, so no cached flow bound to a dead
        // scope can be reused.
        hubCategoriesPagingFlowMap.clear()
        hubCategoriesScope.cancel()
        hubCategoriesScope = newHubCategoriesScope()
        categoryItemsSourceMap.clear()
        userSelectedHub.value = null
        savedCategoriesScrollIndex = 0
        savedCategoriesScrollOffset = 0
        // Bumping the counter lets observers of `profileSwitchResetKey` react to the switch.
        _profileSwitchResetKey.value++
        uiState.restart()
    }

    fun getCategoryItems(collection: Collection): StateFlow<CardItemList> {
        // Uses the raw user selection rather than the hub resolved in `uiState`, so before any
        // selection the key is built from a null hub.
        val key = ItemsSourceKey(userSelectedHub.value, collection)
        return categoryItemsSourceMap.getOrPut(key) {
            val layout = LayoutModifiers(collection)
            val overlays = collection.overlayAssets
            // Featured collections request 50 items from page 1; all others request 11.
            val pageSize = if (collection.isFeatured) 50 else 11
            val itemsPagingFlow = collectionItemsRepository.getItems(collection, 1, pageSize)
            // Up to 10 empty slots shown while the items load
            val placeholder = CardItemList(emptyList(), MutableList(collection.itemsCount.coerceAtMost(10)) { null })
            // The list is recomputed whenever the unlocked product ids change, so lock state on
            // cards follows purchases.
            combine(
                itemsPagingFlow,
                productRepo.unlockedProductIds
            ) { items, unlockedProductIds ->
                CardItemList(overlays, items.map { item -> item.toCardItem(collection, layout, unlockedProductIds) })
            }
                // Falls back to the placeholder on error
                .catch { emit(placeholder) }
                .distinctUntilChanged()
                .flowOn(Dispatchers.Default)
                .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), placeholder)
        }
    }
}
