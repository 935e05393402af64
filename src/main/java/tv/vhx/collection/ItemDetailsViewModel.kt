/*
 * Backs an item details screen: it loads an item, keeps it as the current item context, and
 * derives from each new context the details view state, the call-to-action buttons, the watchlist
 * flag, the ratings and a paged list of child items. Collectors started in init use collectLatest,
 * so a newer context cancels work still running for an older one. For a series, the seasons are
 * loaded first, and the selected season then drives both the paged list and the call-to-actions
 * through the selectedSeasonId setter. Events for the view go through the nullable uiActions and
 * are dropped while it is unset.
 */
package tv.vhx.collection

import android.text.SpannableString
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.paging.InvalidatingPagingSourceFactory
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.cachedIn
import androidx.paging.insertHeaderItem
import androidx.paging.map
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.rx2.await
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.item.ThumbnailBadgeHolder
import tv.vhx.api.models.item.descriptionHtml
import tv.vhx.api.models.item.isComingSoon
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.PurchaseInfo
import tv.vhx.api.models.product.getRentalDisclaimerText
import tv.vhx.api.models.product.isPreorder
import tv.vhx.api.models.product.purchaseInfo
import tv.vhx.api.models.rating.RatingType
import tv.vhx.api.models.video.Video
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.MyListController
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.extension.orZero
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ratings.RatingsRepository
import tv.vhx.routing.CallToActionRouter
import tv.vhx.tv.data.CountableItemsPagingSource
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.ui.dialog.SortItemsDialogFactory
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.ItemDetailsView
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.ui.item.action.CallToActionFactory
import tv.vhx.ui.item.action.detailrow.DetailAction
import tv.vhx.ui.item.action.detailrow.DetailActionFactory
import tv.vhx.ui.item.header.ItemHeaderView
import tv.vhx.ui.item.header.ItemHeaderViewStateFactory
import tv.vhx.ui.item.listing.ItemsListAction
import tv.vhx.ui.item.listing.ItemsPagingAdapter
import tv.vhx.ui.item.listing.header.ItemsListHeader
import tv.vhx.util.DeepLinkHelper

/**
 * When hideDetailsSection is true, includeDetailsSection starts false and
 * updateItemDetailsViewState returns early, so no details state is published.
 */
class  ItemDetailsViewModel( hideDetailsSection: Boolean ) : ViewModel() {

    /**
     * Callbacks into the view; every call site uses a safe call, so an event raised while
     * uiActions is null is lost.
     */
    interface UiActions {
        fun showErrorMessage(error: Exception)
        fun showOptionsDialogForItem(itemContext: ItemContext<*>)
        fun showMetadataSearch(searchableMetadata: SearchableMetadata)

        fun onStartWatchingPressed(itemContext: ItemContext<OttVideo>)
        fun setReminder(itemContext: ItemContext<*>)

        fun onItemsListAction(itemsListAction: ItemsListAction)
        fun navigateTo(navigationTarget: NavigationTarget)
    }

    var uiActions: UiActions? = null

    var deepLinkParameters: DeepLinkHelper.DeepLinkParameters? = null

    /**
     * Ignores modelClass and casts unchecked, so it only yields a usable object when
     * ItemDetailsViewModel itself is requested.
     */
    class Factory( private val hideDetailsSection: Boolean ) : ViewModelProvider.Factory {
        @Suppress( "UNCHECKED_CAST" )
        override fun <T: ViewModel> create( modelClass: Class<T> ): T {
            return ItemDetailsViewModel( hideDetailsSection ) as T
        }
    }

    /**
     * Disposed in onCleared when set.
     */
    private var disposable: Disposable? = null

    /**
     * Pairs a season with its zero-based position in the list that loadSelectedSeasonInfo loaded.
     */
    class SeasonInfo(
        val season: Collection,
        val index: Int
    )

    /**
     * Optimistic watchlist flag: toggleMyList flips it before the server answers, and every change
     * rebuilds the detail actions through the collector in init.
     */
    internal val _onMyList = MutableStateFlow( false )

    /**
     * Raised by updateItemDetailsViewState and lowered only when loadCallToActions finishes, so it
     * spans both details and call-to-action loading.
     */
    internal val _isLoadingContent = MutableStateFlow( false )
    val isLoadingContent: StateFlow<Boolean> = _isLoadingContent

    /**
     * Holds the current item context; the init collectors all react to it, and loadItem is what
     * sets it.
     */
    internal val _itemContext = MutableStateFlow<ItemContext<*>?>( null )
    val itemContext: StateFlow<ItemContext<*>?> = _itemContext

    var includeDetailsSection: Boolean = hideDetailsSection.not()
    internal val _itemDetailsViewState = MutableStateFlow<ItemDetailsView.State?>( null )
    val itemDetailsViewState: StateFlow<ItemDetailsView.State?> = _itemDetailsViewState

    /**
     * Carries the call-to-action that has to pass the parental gate before routing; set only by
     * onCallToActionButtonPressed.
     */
    private val _shouldOpenParentalGateLiveData = MutableLiveData<Pair<Boolean, CallToAction>>()
    val shouldOpenParentalGateLiveData: MutableLiveData<Pair<Boolean, CallToAction>> = _shouldOpenParentalGateLiveData

    /**
     * An optional header row for the list; while it is null, itemContentFlow emits no header.
     */
    internal val _itemListHeader = MutableStateFlow<ItemsListHeader?>( null )

    /**
     * The most recent source built by the factory below; itemsTotal reads its count.
     */
    private var latestItemsPagingSource: CountableItemsPagingSource? = null

    /**
     * Each invalidate builds a new source that reads itemContext, selectedSeasonId and
     * currentOrdering at that moment. A series lists the selected season's children, and its
     * content type stays null until a season id is set. Other collections list their own children,
     * and non-collection items go through ContentType.from. With no context the content type is
     * null.
     */
    internal val itemsListPagingSourceFactory = InvalidatingPagingSourceFactory<Int, Item> {
        val contentType: ItemsPagingSourceFactory.ContentType? = itemContext.value?.let { context ->
            when ( val item = context.item ) {
                is Collection -> {
                    when ( item.type ) {
                        CollectionType.SERIES -> selectedSeasonId?.let { seasonId ->
                            ItemsPagingSourceFactory.ContentType.Collection(
                                collectionId = seasonId,
                                ordering = currentOrdering.param
                            )
                        }
                        else          -> ItemsPagingSourceFactory.ContentType.Collection(
                            collectionId = item.id,
                            ordering = currentOrdering.param
                        )
                    }
                }
                else          -> context.let( ItemsPagingSourceFactory.ContentType.Companion::from )
            }
        }
        // Stored before returning so itemsTotal follows the source the pager is actually using.
        val factory = ItemsPagingSourceFactory( contentType ).create()
        latestItemsPagingSource = factory
        factory
    }

    /**
     * Pages of 20 items, fetching the next page when 5 items from the edge, with no placeholders.
     * cachedIn keeps the loaded pages for every collector while viewModelScope lives.
     */
    private val itemsListPagerFlow: Flow<PagingData<ItemContext<Item>>> = Pager(
        config = PagingConfig(
            pageSize = 20,
            prefetchDistance = 5,
            enablePlaceholders = false
        ),
        pagingSourceFactory = itemsListPagingSourceFactory
    ).flow.map { pagingData ->
        pagingData.map { item -> ItemContext( item ) }
    }.cachedIn( viewModelScope )

    /**
     * Re-emits whenever either the paging data or the header changes; a non-null header goes in
     * front of the content. Example: a header plus 20 loaded items gives 21 list items, with the
     * Header first.
     */
    val itemContentFlow: Flow<PagingData<ItemsPagingAdapter.ListItem>> = itemsListPagerFlow.combine(
        _itemListHeader
    ) { pagingData, header ->
        val listItems = pagingData.map<ItemContext<Item>, ItemsPagingAdapter.ListItem> { itemContext ->
            ItemsPagingAdapter.ListItem.Content( itemContext )
        }
        // insertHeaderItem places the header before the first page, so it only shows once the list
        // is scrolled to the top.
        if ( header == null ) listItems else listItems.insertHeaderItem( item = ItemsPagingAdapter.ListItem.Header( header ) )
    }.cachedIn( viewModelScope )

    private var cachedSeasonIdsJob: Job? = null
    /**
     * Starts with room for 50 entries. It is filled only while empty, so after the first load
     * later season selections reuse it.
     */
    private val cachedSeasonInfoList = ArrayList<SeasonInfo>( 50 )

    /**
     * Assigning a non-null id saves it per series in preferences, reloads the list and the
     * call-to-actions for that season, and loads the season info. This happens even when the id is
     * unchanged. A null id, or a null context, only stores the field.
     */
    var selectedSeasonId: Long? = null
        set(value) {
            // Assigned before the side effects so the paging factory and selectedSeasonInfo
            // already see the new id.
            field = value
            value?.also { seasonId ->
                itemContext.value?.item?.also { series ->
                    VHXApplication.preferences.setSelectedSeason( parentId = series.id, seasonId = seasonId )
                    loadSelectedSeason( series = series, seasonId = seasonId )
                    loadSelectedSeasonInfo( series = series, seasonId = seasonId )
                }
            }
        }
    /**
     * Null until the season list has loaded, or when the selected id is not in it.
     */
    val selectedSeasonInfo: SeasonInfo?
        get() = cachedSeasonInfoList.firstOrNull { it.season.id == selectedSeasonId }

    /**
     * Only a real change invalidates the list, so assigning the current ordering again triggers no
     * reload.
     */
    var currentOrdering: SortItemsDialogFactory.Ordering = SortItemsDialogFactory.Ordering.Default
        set(value) {
            if ( field != value ) {
                field = value
                itemsListPagingSourceFactory.invalidate()
            }
        }

    init {

        // Keep Item Context related prep-work sticky to lifecycle of ViewModel...
        viewModelScope.launch( Dispatchers.Default ) {
            // Runs on Default. For a series, the first season returned is selected, which starts
            // the setter's side effects. An empty season list sets null, and then the list is not
            // invalidated. Any other item invalidates the list directly.
            _itemContext.collectLatest { context ->
                val item = context?.item ?: return@collectLatest
                if ( item is Collection && item.type == CollectionType.SERIES ) {
                    selectedSeasonId = loadSeasons( item ).firstOrNull()?.id
                } else {
                    itemsListPagingSourceFactory.invalidate()
                }
            }
        }

        // Update item details whenever item context is updated
        viewModelScope.launch {
            // Rebuilds the whole details state for each new item, which resets the expand state to
            // Collapsed.
            _itemContext.collectLatest { context ->
                context?.item?.let { item -> updateItemDetailsViewState( item ) }
            }
        }

        // Load call to actions whenever item context is updated
        viewModelScope.launch {
            // Loads call-to-actions without a season config. For a series the setter also calls
            // loadCallToActions with the season, and each call cancels the job before it, so the
            // later call's result wins.
            _itemContext.collectLatest { context ->
                context?.item?.let { item -> loadCallToActions( item ) }
            }
        }

        // Load the My List status and the rating whenever item context is updated
        viewModelScope.launch { _itemContext.collectLatest { checkMyList( it ) } }
        viewModelScope.launch { _itemContext.collectLatest { loadRatings( it ) } }

        // Refresh detail actions whenever the watchlist flag changes
        viewModelScope.launch {
            // StateFlow also emits its current value on collection; refreshDetailActions ignores
            // it until a details state exists.
            _onMyList.collectLatest { refreshDetailActions() }
        }

    }

    /**
     * Returns before touching the loading flag when details are hidden. Passing false keeps the
     * flag as it is during a silent refresh.
     */
    private suspend fun updateItemDetailsViewState( item: Item, showLoadingState: Boolean = true ) {
        if ( includeDetailsSection.not() ) return
        _isLoadingContent.value = showLoadingState

        var state = buildItemDetailsViewStateFromItem( item )

        // Products get their rental disclaimer added to the subtitle items
        if ( item is OTTProduct ) {
            // Fetched on IO; a null purchase info leaves the subtitles without a rental
            // disclaimer.
            withContext<PurchaseInfo?>( Dispatchers.IO ) { item.purchaseInfo() }?.also { info ->
                val rentalDisclaimer = item.getRentalDisclaimerText( VHXApplication.context, info )

                val newSubtitleItems = state.headerViewState.subtitleItems.toMutableList()

                // Needs to be inserted after preorder text...
                val index = if ( item.isPreorder() ) 1 else 0
                val subtitle = ItemHeaderView.SubtitleItem( rentalDisclaimer )

                try {
                    newSubtitleItems.add( index, subtitle )
                } catch( e: IndexOutOfBoundsException ) {
                    newSubtitleItems.add( 0, subtitle )
                }

                state = state.copy(
                    headerViewState = state.headerViewState.copy(
                        subtitleItems = newSubtitleItems
                    )
                )
            }
        }

        // Published once, after the disclaimer step, so observers never see a product state
        // without it.
        _itemDetailsViewState.value = state
    }

    /**
     * Awaits the Rx Single on Default. Success publishes a new context, which wakes every init
     * collector; exceptions are shown through uiActions on Main.
     */
    fun <T : Item> loadItem( asyncItem: Single<T> ): Job = viewModelScope.launch( Dispatchers.Default ) {
        try {
            _itemContext.value = ItemContext( asyncItem.await() )
        } catch ( e: Exception ) {
            withContext( Dispatchers.Main ) { uiActions?.showErrorMessage( e ) }
        }
    }

    /**
     * A single Refresh load of up to loadSize children, in default ordering, keeping only
     * Collection entries. A result that is not a Page gives an empty list.
     */
    suspend fun loadSeasons(series: Item, loadSize: Int = 200): List<Collection> = withContext(Dispatchers.Default) {
        val contentType = ItemsPagingSourceFactory.ContentType.Collection(
            collectionId = series.id,
            ordering = SortItemsDialogFactory.Ordering.Default.param
        )
        val result = ItemsPagingSourceFactory( contentType ).create().load(
            PagingSource.LoadParams.Refresh( key = null, loadSize = loadSize, placeholdersEnabled = false )
        )
        ( result as? PagingSource.LoadResult.Page<Int, Item> )?.data?.filterIsInstance<Collection>() ?: emptyList()
    }

    /**
     * Every state built here starts Collapsed; selecting a referenced item in the header does
     * nothing.
     */
    private fun buildItemDetailsViewStateFromItem( item: Item ): ItemDetailsView.State {
        val headerViewState = ItemHeaderViewStateFactory.from( ItemContext( item ) ) { action ->
            when ( action ) {
                is ItemHeaderView.State.Action.ItemReferenceSelected -> {
                    // Selecting a referenced item is not handled here
                }
                is ItemHeaderView.State.Action.MetadataSelected -> {
                    uiActions?.showMetadataSearch( action.metadata )
                }
                ItemHeaderView.State.Action.OptionsSelected -> uiActions?.showOptionsDialogForItem( ItemContext( item ) )
            }
        }

        val description = SpannableString( item.descriptionHtml )
        // Items that are not a MetadataHolder, or that have no metadata, get empty cast, crew and
        // tag lists.
        val cast = ( item as? MetadataHolder )?.metadata?.cast ?: listOf()
        val crew = ( item as? MetadataHolder )?.metadata?.crew ?: listOf()
        val tags = ( item as? MetadataHolder )?.metadata?.tags ?: listOf()

        val actions = buildDetailActions( item )

        return ItemDetailsView.State(
            headerViewState = headerViewState,
            description = description,
            expandState = ItemDetailsView.State.ExpandState.Collapsed,
            cast = cast,
            crew = crew,
            tags = tags,
            detailActions = actions,
            dispatchAction = { action ->
                when ( action ) {
                    is ItemDetailsView.State.Action.MetadataSelected -> {
                        uiActions?.showMetadataSearch( action.searchableMetadata )
                    }
                    is ItemDetailsView.State.Action.ExpandButtonPressed -> {
                        // Toggles between Collapsed and Expanded; AlwaysExpanded ignores the
                        // button.
                        when ( action.currentState ) {
                            ItemDetailsView.State.ExpandState.Collapsed -> {
                                updateDescriptionExpandedState( ItemDetailsView.State.ExpandState.Expanded )
                            }
                            ItemDetailsView.State.ExpandState.Expanded -> {
                                updateDescriptionExpandedState( ItemDetailsView.State.ExpandState.Collapsed )
                            }
                            ItemDetailsView.State.ExpandState.AlwaysExpanded -> { }
                        }
                    }
                }
            }
        )
    }

    /**
     * Cleared in onCleared.
     */
    val ratingsRepository = RatingsRepository()
    /**
     * Holds a rating until applyPendingRating can send it.
     */
    private var pendingRating: RatingType? = null

    /**
     * Ratings show only when the preference is on and the access check does not return NotAllowed.
     * The trailer button needs a trailer id above 0, and a null id counts as 0 through orZero.
     * Every OTTProduct gets the preorder label.
     */
    internal fun buildDetailActions( item: Item ): List<DetailAction> {
        val ratableType = DetailActionFactory.ratableType( item )
        val actions = ItemActionsController.getUnlockedActions( ItemContext( item ) )
        val initialRating = ratableType?.let { ratingsRepository.current( it, item.id ) }
        val ratingsEnabled = VHXApplication.preferences.videoRatingsEnabled &&
                AccessController.checkRating() != AccessResult.AccessDenied.NotAllowed
        return DetailActionFactory.build(
            ratableType     = ratableType,
            unlockedActions = actions,
            initialRating   = initialRating,
            ratingsEnabled  = ratingsEnabled,
            useOnDemandLabels = false,
            showLiveLabel   = ( item as? ThumbnailBadgeHolder )?.isComingSoon() == true,
            showPreorderLabel = item is OTTProduct,
            showPlayTrailerButton = trailerVideoId( item ).orZero() > 0L,
            isOnWatchlist   = _onMyList.value,
        )
    }

    private fun trailerVideoId( item: Item ): Long? = when ( item ) {
        is Collection  -> item.trailerId
        is OTTProduct  -> item.trailerVideoId
        else           -> null
    }

    /**
     * Does nothing without a current item, or when the item type cannot be rated.
     */
    fun toggleRating( rating: RatingType ) {
        val item = _itemContext.value?.item ?: return
        val ratableType = DetailActionFactory.ratableType( item ) ?: return
        ratingsRepository.toggle( ratableType, item.id, rating )
    }

    fun setPendingRating( rating: RatingType ) {
        pendingRating = rating
    }

    /**
     * Clears the pending rating only after every check passes, so a call made while logged out
     * keeps it for a later attempt.
     */
    fun applyPendingRating() {
        val pending = pendingRating ?: return
        if ( VHXApplication.preferences.isLoggedIn.not() ) return
        val item = _itemContext.value?.item ?: return
        val ratableType = DetailActionFactory.ratableType( item ) ?: return
        pendingRating = null
        ratingsRepository.set( ratableType, item.id, pending )
    }

    /**
     * Replaces only detailActions, leaving expand state and call-to-actions as they are.
     */
    fun refreshDetailActions() {
        val item = _itemContext.value?.item ?: return
        val currentState = _itemDetailsViewState.value ?: return
        _itemDetailsViewState.value = currentState.copy(
            detailActions = buildDetailActions( item )
        )
    }

    /**
     * Flips the flag at once for the UI. On success the server's isOnMyList value is kept; on any
     * failure the flag returns to its value before the tap.
     */
    fun toggleMyList() {
        val context = _itemContext.value ?: return
        val newValue = _onMyList.value.not()

        _onMyList.value = newValue

        viewModelScope.launch {
            val didSucceed = runCatching {
                MyListController( Screen.COLLECTION_DETAIL )
                    .toggleWatchlist( context )
                    .await().isOnMyList()
            }
            _onMyList.value = didSucceed.getOrElse { newValue.not() }
        }
    }

    /**
     * Skipping an equal state avoids an extra emission to observers.
     */
    private fun updateDescriptionExpandedState( expandState: ItemDetailsView.State.ExpandState ) {
        if ( expandState == _itemDetailsViewState.value?.expandState ) return
        _itemDetailsViewState.value = _itemDetailsViewState.value?.copy( expandState = expandState )
    }

    private var loadCtaJob: Job? = null

    /**
     * Cancels the previous job so only the newest result is published; ensureActive stops a
     * cancelled job from overwriting a newer one. Factory failures give an empty list. With no
     * details state the copy stays null, but the loading flag is still lowered.
     */
    internal fun loadCallToActions( item: Item, config: CallToActionFactory.Config? = null ) {
        loadCtaJob?.cancel()
        loadCtaJob = viewModelScope.launch ( Dispatchers.Default ) {
            val callToActions = runCatching { CallToActionFactory.create( ItemContext( item ), config ) }.getOrDefault( emptyList() )
            ensureActive()
            _itemDetailsViewState.value = _itemDetailsViewState.value?.copy( callToActions = callToActions )
            _isLoadingContent.value = false
        }
    }

    internal fun onCallToActionButtonPressed( callToAction: CallToAction ) {
        // Purchase-type actions log a tap, with the screen chosen from the item type, then either
        // open the parental gate or route straight away. Playback actions log their own event and
        // go to the view.
        when ( callToAction ) {
            is CallToAction.Authenticate,
            is CallToAction.Subscribe,
            is CallToAction.PendingPurchase,
            is CallToAction.CompleteRegistration,
            is CallToAction.HowToWatch,
            is CallToAction.ViewPurchaseOptions,
            is CallToAction.Login,
            is CallToAction.Purchase -> {
                AnalyticsClient.sendEvent( PlatformEventType.PURCHASE_TAPPED, when ( itemContext.value?.item ) {
                    is Video            -> Screen.VIDEO
                    is OTTProduct       -> Screen.PRODUCT_DETAIL
                    else                -> Screen.COLLECTION_DETAIL
                })
                // With the gate on, the action is only posted; navigateToTarget does the same
                // routing afterwards.
                if ( ParentalGateInteractor.isParentalGateEnabled ) {
                    _shouldOpenParentalGateLiveData.value = Pair( true, callToAction )
                } else {
                    val target = CallToActionRouter( Screen.COLLECTION_DETAIL ).getTargetFor( callToAction )
                    uiActions?.navigateTo( target )
                }
            }
            // Let external listener handle these:
            is CallToAction.ResumeWatching -> {
                AnalyticsClient.sendEvent(
                    event = PlatformEventType.RESUME_WATCHING_CTA,
                    videoVhxId = ( callToAction.itemContext.item as OttVideo ).id
                )
                uiActions?.onStartWatchingPressed( callToAction.itemContext )
            }
            is CallToAction.StartWatching  -> {
                AnalyticsClient.sendEvent(
                    event = PlatformEventType.START_WATCHING_CTA,
                    videoVhxId = ( callToAction.itemContext.item as OttVideo ).id
                )
                uiActions?.onStartWatchingPressed( callToAction.itemContext )
            }
            is CallToAction.StartOver  -> {
                AnalyticsClient.sendEvent(
                    event = PlatformEventType.START_OVER_CTA,
                    videoVhxId = ( callToAction.itemContext.item as OttVideo ).id
                )
                uiActions?.onStartWatchingPressed( callToAction.itemContext )
            }
            is CallToAction.SetReminder    -> uiActions?.setReminder( callToAction.itemContext )
            // Not Actionable:
            is CallToAction.HowToUpgrade,
            is CallToAction.PreOrdered,
            is CallToAction.WatchLive      -> { }
        }
    }

    /**
     * The same routing as the ungated branch above, without the analytics event.
     */
    fun navigateToTarget( callToAction: CallToAction ) {
        val navigationTarget = CallToActionRouter( Screen.COLLECTION_DETAIL ).getTargetFor( callToAction )
        uiActions?.navigateTo( navigationTarget )
    }

    /**
     * seasonId is not used here. Example: the third season returned gets index 2.
     */
    private fun loadSelectedSeasonInfo( series: Item, seasonId: Long ) {
        cachedSeasonIdsJob?.cancel()
        cachedSeasonIdsJob = viewModelScope.launch( Dispatchers.IO ) {
            if ( cachedSeasonInfoList.isNotEmpty() ) return@launch

            val list = loadSeasons( series, 200 )
            ensureActive()

            cachedSeasonInfoList.clear()
            cachedSeasonInfoList.addAll( list.mapIndexed { index, collection -> SeasonInfo( season = collection, index = index ) } )
        }
    }

    /**
     * Runs after the setter has stored the id, so the invalidated factory builds a source for this
     * season, and the call-to-actions are made for it too.
     */
    private fun loadSelectedSeason( series: Item, seasonId: Long ): Job {
        return viewModelScope.launch ( Dispatchers.Default ) {
            itemsListPagingSourceFactory.invalidate()
            loadCallToActions( series, CallToActionFactory.Config( selectedSeasonId = seasonId ) )
        }
    }

    /**
     * A negative count is treated as unknown and becomes null.
     */
    internal val itemsTotal: Int?
        get() = latestItemsPagingSource?.itemsCount?.takeIf { it >= 0 }

    /**
     * Refreshes details without raising the loading flag, then the call-to-actions, keeping the
     * selected season when there is one.
     */
    fun reloadCallToActions() {
        val item = _itemContext.value?.item ?: return
        val config = selectedSeasonId?.let {
            CallToActionFactory.Config( selectedSeasonId = it )
        }
        viewModelScope.launch {
            // Refresh Item Details
            updateItemDetailsViewState( item, showLoadingState = false )
            // Refresh Item CTAs
            loadCallToActions( item, config )
        }
    }

    /**
     * Clears the ratings repository and disposes any subscription before the ViewModel goes away.
     */
    override fun onCleared() {
        ratingsRepository.clear()
        disposable?.dispose()
        super.onCleared()
    }

}
