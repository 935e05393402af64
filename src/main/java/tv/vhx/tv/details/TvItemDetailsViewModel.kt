package tv.vhx.tv.details

import androidx.leanback.widget.Row
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.paging.InvalidatingPagingSourceFactory
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.paging.cachedIn
import androidx.paging.insertHeaderItem
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.LatestVideoLiveStatus
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.ParentMetadata
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withContext
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.controllers.UserController
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.extension.addToContainer
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.details.data.TvLiveEventRowsPagingSource
import tv.vhx.tv.details.data.TvMovieRowPagingSource
import tv.vhx.tv.details.data.TvOttProductRowsPagingSource
import tv.vhx.tv.details.data.TvPlaylistRowPagingSource
import tv.vhx.tv.details.data.TvSeriesRowPagingSource
import tv.vhx.tv.details.data.TvSingleVideosRowsPagingSource
import tv.vhx.tv.details.row.ItemDetailsOverviewRow
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction

class TvItemDetailsViewModel private constructor(
    private val itemContextSingle: Single<ItemContext<Item>>,
) : ViewModel() {
    class Factory(private val itemContextSingle: Single<ItemContext<Item>>) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = TvItemDetailsViewModel(itemContextSingle) as T
    }

    private val disposables: CompositeDisposable = CompositeDisposable()

    // View UI state
    val _itemViewState = MutableStateFlow(TvItemDetailsViewState())
    val itemViewState: StateFlow<TvItemDetailsViewState> = _itemViewState

    // Specific rows
    internal var itemDetailsOverviewRow: ItemDetailsOverviewRow? = null

    // Used when the item has no rows of its own
    private val emptySourceFactory = {
        object : PagingSource<Int, Row>() {
            override fun getRefreshKey(state: PagingState<Int, Row>): Int? = null

            /**
             * One empty page with no keys, so the pager never asks for more.
             */
            override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Row> =
                LoadResult.Page(data = emptyList(), prevKey = null, nextKey = null)
        }
    }

    /**
     * Each invalidate() builds a new source from whatever item is in the state at that moment.
     * With no item loaded it falls through to the empty source.
     */
    @Suppress("UNCHECKED_CAST")
    private val rowsPagingSourceFactory = InvalidatingPagingSourceFactory<Int, Row> {
        val rows = when (val item = item) {
            is Collection -> when (item.type) {
                CollectionType.SERIES -> TvSeriesRowPagingSource(item)
                CollectionType.MOVIE -> TvMovieRowPagingSource(item)
                CollectionType.PLAYLIST -> TvPlaylistRowPagingSource(itemViewState.value.itemContext as ItemContext<Collection>)
                else -> TvSingleVideosRowsPagingSource(item)
            }
            is OTTProduct -> TvOttProductRowsPagingSource(item)
            is LiveEvent -> TvLiveEventRowsPagingSource(item)
            else -> emptySourceFactory()
        }

        rows
    }

    private val item: Item? get() = _itemViewState.value.itemContext?.item

    /**
     * With no item loaded yet this is COLLECTION_DETAIL.
     */
    val screen: Screen
        get() = if (itemViewState.value.itemContext?.item is OttVideo) Screen.VIDEO else Screen.COLLECTION_DETAIL

    // This is the main source of truth of the Rows UI Paging Data
    private val rowsPagingDataFlow: Flow<PagingData<Row>> =
        Pager(
            PagingConfig(pageSize = 5, prefetchDistance = 5, enablePlaceholders = false), pagingSourceFactory = rowsPagingSourceFactory,
        )
            .flow
            .asRowsPagingData(this)
            .cachedIn(viewModelScope)

    /**
     * The screen is read once, on first access, so the value at that moment stays fixed.
     */
    val itemRouter: ItemRouter by lazy { ItemRouter(screen) }

    private val _isSubscribedToReminder = MutableStateFlow(false)
    val isSubscribedToReminder: StateFlow<Boolean> = _isSubscribedToReminder

    private var liveUpdatesJob: Job? = null

    data class TvItemDetailsViewState(
        val itemContext: ItemContext<Item>? = null,
        val ctaList: List<CallToAction>? = null,
        val rowsPagingData: PagingData<Row> = PagingData.empty(),
        val isLoadingItem: Boolean = false,
        val isOnMyList: Boolean? = null,
        val latestVideoLiveStatus: LatestVideoLiveStatus? = null,
        val error: Throwable? = null,
    ) {
        val contextParent: ContextParent? = itemContext?.parent
        val item: Item? = itemContext?.item

        val canStillPlay: Boolean
            get() = itemContext != null && ctaList?.isNotEmpty() == true
    }

    /**
     * Each update reads the current state, applies the block and replaces the whole value, at once (updates come from
     * several threads). Actions go to the overview row only when the new state carries a ctaList.
     */
    internal fun updateItemViewState(block: (oldState: TvItemDetailsViewState) -> TvItemDetailsViewState) {
        val newState = _itemViewState.updateAndGet(block)

        if (newState.ctaList != null) {
            // Leanback rows are changed on the main thread; the new list and flag are taken from
            // newState.
            viewModelScope.launch(context = Dispatchers.Main) {
                itemDetailsOverviewRow?.updateActions(newState.ctaList, newState.isOnMyList)
            }
        }
    }

    init {
        refresh()

        viewModelScope.launch(Dispatchers.Default) {
            rowsPagingDataFlow.collect { rowsPagingData ->
                updateItemViewState { it.copy(rowsPagingData = rowsPagingData) }
            }
        }
    }

    private fun loadCtasAndMyListStatus(itemContext: ItemContext<*>) = viewModelScope.launch(
        context = Dispatchers.Default, block = ctasAndMyListStatusLoader(itemContext, this),
    )

    /**
     * Shows the loading flag first, then waits for the item context on the IO dispatcher. Any
     * failure in the steps after that lands in the catch and leaves the previous itemContext in
     * place.
     */
    fun refresh() = viewModelScope.launch(Dispatchers.Default) {
        updateItemViewState { it.copy(isLoadingItem = true) }
        var latestVideoLiveStatus: LatestVideoLiveStatus? = null

        try {
            val itemContext = withContext(Dispatchers.IO) { itemContextSingle.await() }
            // Built before the state update because the update below puts this row in as the rows
            // header.
            itemDetailsOverviewRow = ItemDetailsOverviewRow(itemContext)
            val item = itemContext.item
            if (item is OttVideo) {
                _isSubscribedToReminder.value = VHXApplication.preferences.isSubscribedToVideoReminder(item.id)
            }
            if (item is LiveEvent) {
                item.latestVideo?.also {
                    latestVideoLiveStatus = LatestVideoLiveStatus(latestVideoId = it.id, liveStatus = it.status)
                }

                startLiveCheck()
            }

            updateItemViewState {
                it.copy(
                    itemContext = itemContext,
                    rowsPagingData = PagingData.empty<Row>().insertHeaderItem(item = itemDetailsOverviewRow!!),
                    isLoadingItem = false,
                    latestVideoLiveStatus = latestVideoLiveStatus,
                    error = null,
                )
            }

            // Must follow the state update: the factory picks its source from the item held in the
            // state, so invalidating earlier would rebuild rows for the old item.
            rowsPagingSourceFactory.invalidate()
            // The no-argument overload reads itemContext from the state, so it only sees the new
            // item after the update above.
            loadCtasAndMyListStatus()

            if (item is LiveEvent) {
                // For live events this is the second call in the same refresh; it returns early
                // while the job from the first call is still active.
                startLiveCheck()
            }

            refreshPurchaseInfoIfProduct()
        } catch (exception: Exception) {
            // The error is kept in the state beside whatever itemContext was there before.
            updateItemViewState { oldViewState -> oldViewState.copy(isLoadingItem = false, error = exception) }
        }
    }

    /**
     * Failures and a null response both leave the current state unchanged.
     */
    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    fun refreshPurchaseInfoIfProduct() {
        val item = item
        if (item is OTTProduct) {
            item.id.let { productId ->
                viewModelScope.launch(Dispatchers.IO) {
                    try {
                        UserController.withUserApiClientAsync {
                            getPurchasedOTTProduct(product_id = productId)
                        }?.let { refreshedProduct ->
                            updateItemViewState { oldViewState ->
                                oldViewState.copy(
                                    itemContext = oldViewState.itemContext?.copy(item = refreshedProduct),
                                )
                            }
                        }
                    } catch (exception: Exception) {
                        // nothing to do here
                    }
                }
            }
        }
    }

    fun loadCtasAndMyListStatus() {
        itemViewState.value.itemContext?.let { itemContext ->
            loadCtasAndMyListStatus(itemContext)
        }
    }

    /**
     * Asks the manager for the current status instead of reading isOnMyList from the state. It
     * then adds or removes the item and stores the opposite of that status. It returns null when
     * no item is loaded.
     */
    fun toggleMyList() = itemViewState.value.itemContext?.let { itemContext ->
        UserController.withMyListManager { manager ->
            val completable = manager.isOnMyList(itemContext.item)
                .flatMap { isOnMyList ->
                    if (isOnMyList) {
                        manager.removeFromWatchlist(
                            itemContext = itemContext,
                            screen = screen,
                        ).doOnError {
                            VHXApplication.showToast(R.string.general_actions_my_list_remove_error)
                        }
                    } else {
                        manager.addToWatchlist(
                            itemContext = itemContext,
                            screen = screen,
                        ).doOnError {
                            VHXApplication.showToast(R.string.general_actions_my_list_add_error)
                        }
                    }.andThen(Single.just(!isOnMyList))
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = { },
                    onSuccess = { isOnMyList ->
                        updateItemViewState { oldState ->
                            oldState.copy(isOnMyList = isOnMyList)
                        }
                    },
                )

            completable.addToContainer(disposables)
        }
    }

    var onComingSoonAccessDenied: ((AccessResult.AccessDenied) -> Unit)? = null

    /**
     * Cleared in both the error and the success callback, so a failed call does not block later
     * toggles.
     */
    private var videoReminderRequestInFlight = false // used to avoid multiple concurrent requests

    fun toggleVideoReminder() {
        // if a request is in flight, ignore the UI update request
        if (videoReminderRequestInFlight) return
        // get the latest item
        itemViewState.value.itemContext?.let { itemContext ->
            val access = AccessController.checkComingSoonReminder(itemContext)
            when (access) {
                is AccessResult.Granted -> {
                    val item = itemContext.item as? OttVideo
                    item?.let { video ->
                        val user = VHXApplication.preferences.userIdOrNone
                        // The target state: the opposite of the current reminder flag.
                        val isSubscribed = !(_isSubscribedToReminder.value ?: false)
                        val call = if (isSubscribed) {
                            BrandInteractor.siteApiClient.user(user).remoteApiClient.addVideoReminder(video.id)
                        } else {
                            BrandInteractor.siteApiClient.user(user).remoteApiClient.removeVideoReminder(video.id)
                        }
                        videoReminderRequestInFlight = true
                        call.subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeBy(
                                // resolve api call
                                onError = { throwable ->
                                    // error, enable UI updates
                                    videoReminderRequestInFlight = false
                                    VHXApplication.showToast(R.string.item_details_generic_title_error)
                                },
                                onComplete = {
                                    // operation success, enable UI updates
                                    videoReminderRequestInFlight = false
                                    _isSubscribedToReminder.value = isSubscribed
                                    VHXApplication.preferences.setSubscribedToVideoReminder(video.id, isSubscribed)
                                },
                            ).addToContainer(disposables)
                    }
                }

                is AccessResult.AccessDenied -> {
                    onComingSoonAccessDenied?.invoke(access)
                }
            }
        }
    }

    fun stopLiveCheck() {
        liveUpdatesJob?.cancel()
    }

    /**
     * Does nothing while a poll is already running. Every 20 seconds it reads the live status, so
     * the first check comes 20 s after the start. It stops when the item is no longer a LiveEvent.
     */
    fun startLiveCheck() {
        if (liveUpdatesJob?.isActive == true)
            return

        liveUpdatesJob = viewModelScope.launch(context = Dispatchers.IO) {
            while (isActive) {
                delay(TimeUnit.SECONDS.toMillis(20L))

                try {
                    val liveEventId = (item as? LiveEvent)?.id ?: break
                    val liveEventStatus = BrandInteractor.siteApiClient.liveEvent(liveEventId).getStatus().await()

                    // Changes detector
                    val oldLatestVideoId = itemViewState.value.latestVideoLiveStatus?.latestVideoId
                    val oldLatestVideoStatus = itemViewState.value.latestVideoLiveStatus?.liveStatus

                    updateItemViewState { oldViewState ->
                        val oldItem = oldViewState.item

                        (oldItem as? LiveEvent)?.latestVideo?.apply {
                            id = liveEventStatus.latestVideoId
                            status = liveEventStatus.liveStatus
                            scheduledAt = null
                        }

                        // A set keeps WatchLive from being added twice. Insertion order is kept,
                        // so [Play, Trailer] becomes [Play, Trailer, WatchLive] once the event has
                        // started.
                        val ctaSet = oldViewState.ctaList?.toSet() ?: setOf()
                        oldViewState.copy(
                            ctaList = if (liveEventStatus.liveStatus == LiveStatus.STARTED) {
                                ctaSet.plus(CallToAction.WatchLive)
                            } else {
                                ctaSet.minus(CallToAction.WatchLive)
                            }.toList(),
                            latestVideoLiveStatus = liveEventStatus,
                        )
                    }

                    // Rows are reloaded only when the latest video id or its live status changed.
                    // A poll that returns the same values leaves them as they are.
                    if (oldLatestVideoId != liveEventStatus.latestVideoId || oldLatestVideoStatus != liveEventStatus.liveStatus) {
                        rowsPagingSourceFactory.invalidate()
                    }
                } catch (exception: Exception) {
                    // Failed polls are skipped. If the job is cancelled during await, isActive
                    // then ends the loop.
                    continue
                }
            }
        }
    }

    /**
     * Calls onLoad(null, null) when the item is not a video or has no canonical collection. It
     * calls (null, error) when the request yields no collection.
     */
    fun loadParentMetaData(onLoad: (metaData: ParentMetadata?, error: Throwable?) -> Unit) {
        val video = itemViewState.value.item as? OttVideo
        val canonicalCollectionId = video?.canonicalCollectionId
        canonicalCollectionId?.let {
            val request = BrandInteractor.siteApiClient.collection(it).get()
            val callback = { collection: Collection?, error: Throwable? ->
                collection?.let { onLoad(ParentMetadata(collection.id, collection.title), null) }
                    ?: onLoad(null, error)
            }
            request.subscribe { collection, error -> callback(collection, error) }.addTo(disposables)
        } ?: onLoad(null, null)
    }

    /**
     * Only the Rx subscriptions need disposing here. The coroutines end with viewModelScope.
     */
    override fun onCleared() {
        super.onCleared()
        disposables.dispose()
    }
}
