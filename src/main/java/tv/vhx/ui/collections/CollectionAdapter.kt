/*
 * Backs a collection page's list. Loading starts in the constructor. A plain collection fetches
 * its own items. A series first fetches its seasons, picks the wanted one or else the first, and
 * then fetches that season's items. Row positions come from headerCount: a details row unless this
 * is a category, a season and sort row for a series, then one row per item. Every request goes
 * into one CompositeDisposable, which is cleared on reset and on detach. Row actions leave through
 * dispatch to the listener set by setOnCollectionActionListener.
 */
package tv.vhx.ui.collections

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.Product
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.controllers.ItemActionsController
import tv.vhx.extension.inflate
import tv.vhx.ui.ItemActionsDialog.Companion.showActionsDialog
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/**
 * The rows of a collection page: the collection's details (not for categories), for a series the
 * season picker row, then the items of the collection or of the selected season.
 */
class CollectionAdapter(
    product: Product,
    private val collection: Collection,
    private val isCategory: Boolean,
    seasonId: Long?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val site = VimeoOTTApiClient.product(product)
    private val isSeries = collection.type == CollectionType.SERIES
    /**
     * A season id of zero or below counts as none, so a seasonId of 0 becomes null and the first
     * season is picked.
     */
    private var wantedSeasonId = seasonId?.takeIf { it > 0 }
    /**
     * Holds the seasons request and the items request. clear() disposes them but leaves the
     * container usable, so reset can load again into it.
     */
    private val disposables = CompositeDisposable()
    /** The load of the shown items: a season picked (or a new sort) replaces it, while the seasons' load goes on. */
    private var itemsLoad: Disposable? = null
    /**
     * Runs after each items page is stored, before the list is notified.
     */
    private var onFetchItemsSuccess: (() -> Unit)? = null
    private var onCollectionAction: ((CollectionActionType) -> Unit)? = null
    /**
     * Set when the details row's view is created and kept only for
     * refreshCollectionInfoResumeLayout. It stays null until that row exists.
     */
    private var detailView: CollectionDetailView? = null

    var seasons: List<Collection> = emptyList()
        private set
    var selectedSeason: Collection? = null
        private set
    /**
     * Each page that arrives replaces the whole list; pages are not appended.
     */
    var items: List<Item> = emptyList()
        private set
    /**
     * Null means the collection's own order. When set, it also forces a fresh fetch.
     */
    private var sortBy: String? = null

    init {
        // Loading starts before any listener can be set. A result that arrives earlier only calls
        // notifyDataSetChanged, because onFetchItemsSuccess is still null.
        load()
    }

    fun setOnFetchItemsSuccess(listener: () -> Unit) { onFetchItemsSuccess = listener }

    fun setOnCollectionActionListener(listener: (CollectionActionType) -> Unit) { onCollectionAction = listener }

    /**
     * Without a listener the action is dropped.
     */
    fun dispatch(action: CollectionActionType) { onCollectionAction?.invoke(action) }

    /** Loads the items again from the start. */
    fun reset() {
        // Disposes the running loads so a late result can't overwrite the new one. For a series,
        // load then fetches the seasons again too.
        disposables.clear()
        load()
    }

    fun refreshCollectionInfoResumeLayout() { detailView?.refresh() }

    fun showSortDialog(context: Context?) {
        context ?: return
        val labels = context.resources.getStringArray(R.array.collection_sort_labels)
        val values = context.resources.getStringArray(R.array.collection_sort_values)
        AlertDialog.Builder(context).setItems(labels) { _, which ->
            sortBy = values[which].ifEmpty { null }
            // With a season chosen, only that season's items reload in the new order. Otherwise
            // everything reloads.
            selectedSeason?.let(::selectSeason) ?: reset()
        }.show()
    }

    fun showSeasonPicker(context: Context) {
        AlertDialog.Builder(context).setItems(seasons.map { it.name }.toTypedArray()) { _, which -> selectSeason(seasons[which]) }.show()
    }

    /**
     * The id is remembered so a later reload of the seasons picks this same season again.
     */
    fun selectSeason(season: Collection) {
        wantedSeasonId = season.id
        selectedSeason = season
        loadItems(season)
    }

    private fun load() {
        if (!isSeries) return loadItems(collection)
        // Seasons are the collection-type entries of the series' items. Empty pages are filtered
        // out, so list.first() has something to return. A season is selected when it differs from
        // the current one or no items are loaded yet; otherwise the rows are only rebound.
        site.collection(collection).items()
            .map { page -> page.items.filterIsInstance<Collection>() }
            .filter { it.isNotEmpty() }
            .observeOn(AndroidSchedulers.mainThread(), true)
            .subscribeBy(onError = { dispatch(CollectionActionType.NetworkError) }, onNext = { list ->
                seasons = list
                val season = list.firstOrNull { it.id == wantedSeasonId } ?: list.first()
                if (season.id != selectedSeason?.id || items.isEmpty()) selectSeason(season) else notifyDataSetChanged()
            }).addTo(disposables)
    }

    private fun loadItems(source: Collection) {
        // CompositeDisposable.remove also disposes, so the previous season's request can't land
        // after the new one.
        itemsLoad?.let(disposables::remove)
        itemsLoad = site.collection(source).items(forceUpdate = sortBy != null, sortBy = sortBy)
            .observeOn(AndroidSchedulers.mainThread(), true)
            .subscribeBy(onError = { dispatch(CollectionActionType.NetworkError) }, onNext = { page ->
                items = page.items
                onFetchItemsSuccess?.invoke()
                notifyDataSetChanged()
            }).addTo(disposables)
    }

    /**
     * Example: a series that is not a category gives 2 header rows, a series that is a category
     * gives 1, and a category that is not a series gives 0.
     */
    private val headerCount get() = (if (isCategory) 0 else 1) + (if (isSeries) 1 else 0)

    override fun getItemCount(): Int = headerCount + items.size

    /**
     * For a series that is not a category, row 0 is details, row 1 is seasons and rows 2 onward
     * are items. For a category series, headerCount - 1 is 0, so row 0 is the season row.
     */
    override fun getItemViewType(position: Int): Int = when {
        !isCategory && position == 0 -> DETAILS
        isSeries && position == headerCount - 1 -> SEASONS
        else -> ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        // Only the most recently created details view is kept.
        DETAILS -> Holder(CollectionDetailView(parent.context).also { detailView = it })
        SEASONS -> Holder(CollectionHeaderRow(parent.context))
        else -> VHXListItemHolder(parent.inflate(R.layout.collection_item_layout), ::onItemAction)
    }.also { it.itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val view = holder.itemView) {
            is CollectionDetailView -> if (view.collection?.id != collection.id) {
                view.onActionListener = { action ->
                    when (action) {
                        is CollectionDetailView.ActionType.StartWatching -> action.watchList.firstOrNull()?.let {
                            // The first entry of the watch list opens fullscreen. An empty watch
                            // list does nothing.
                            dispatch(CollectionActionType.SelectedItem(it, collection.id, onFullscreen = true))
                        }
                        CollectionDetailView.ActionType.WatchTrailer -> dispatch(CollectionActionType.WatchTrailer(collection.trailerId))
                        CollectionDetailView.ActionType.PermissionRequired -> dispatch(CollectionActionType.PermissionRequired)
                    }
                }
                view.collection = collection
            }
            is CollectionHeaderRow -> {
                view.title = selectedSeason?.name
                // The dropdown action is given only when there is more than one season to choose
                // from.
                view.onTitleDropdownAction = if (seasons.size > 1) ({ showSeasonPicker(view.context) }) else null
                view.onSortButtonAction = { showSortDialog(view.context) }
            }
            else -> (holder as VHXListItemHolder).bind(ItemContext(items[position - headerCount]))
        }
    }

    /**
     * A selection reports the chosen season's id when there is one, else the collection's. The
     * options dialog needs an attached RecyclerView for its context; when detached, nothing opens.
     */
    private fun onItemAction(action: VHXListItemHolder.ListItemAction) {
        when (action) {
            is VHXListItemHolder.ListItemAction.Selected ->
                dispatch(CollectionActionType.SelectedItem(action.itemContext.item, selectedSeason?.id ?: collection.id, action.view))
            is VHXListItemHolder.ListItemAction.OptionsSelected -> recyclerView?.context?.showActionsDialog(actionsController,
                ItemContext(action.itemContext.item, ContextParent.Collection.Canonical(selectedSeason ?: collection)))
        }
    }

    private val actionsController = ItemActionsController { Screen.COLLECTION_DETAIL }
    private var recyclerView: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) { this.recyclerView = recyclerView }

    /**
     * Detaching stops all loads. Data comes back only through reset.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
        disposables.clear()
    }

    /**
     * A bare holder for the details and season views, which bind themselves in onBindViewHolder.
     */
    private class Holder(view: View) : RecyclerView.ViewHolder(view)

    private companion object {
        const val DETAILS = 0
        const val SEASONS = 1
        const val ITEM = 2
    }
}
