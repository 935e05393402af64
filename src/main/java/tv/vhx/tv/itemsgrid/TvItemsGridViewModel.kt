/*
 * Pages a grid's items and wraps each one as a card for display, and reports how many items the
 * list has in all. The Pager asks the provider for a new paging source whenever it needs one, such
 * as on first collection or after an invalidation. It remembers that latest source so
 * getItemsCount can read its count. Each loaded Item is wrapped in a CardPresenter item card with
 * its own ItemContext.
 */
package tv.vhx.tv.itemsgrid

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.cachedIn
import androidx.paging.map
import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import tv.vhx.tv.data.CountableItemsPagingSource
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.ui.item.ItemContext

/** A grid's cards, paged from the source [itemsPagingSourceProvider] makes; kept while the grid lives when [isCached]. */
class TvItemsGridViewModel(private val itemsPagingSourceProvider: () -> PagingSource<Int, Item>, isCached: Boolean) : ViewModel() {

    /**
     * Returns a TvItemsGridViewModel whatever modelClass asks for, which is why the cast is
     * unchecked.
     */
    class Factory(private val provider: () -> PagingSource<Int, Item>, private val isCached: Boolean) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = TvItemsGridViewModel(provider, isCached) as T
    }

    /**
     * Set each time the Pager builds a source and null until the flow is first collected, so the
     * count reads 0 before that.
     */
    private var latestSource: PagingSource<Int, Item>? = null

    /**
     * The first load is 20 items, the same as every page, not the library's default of three
     * pages. There are no placeholders, so the grid only ever holds loaded cards.
     */
    val items: Flow<PagingData<Any>> = Pager(PagingConfig(pageSize = PAGE_SIZE, initialLoadSize = PAGE_SIZE, enablePlaceholders = false)) {
        itemsPagingSourceProvider().also { latestSource = it }
    }.flow
        .map { data -> data.map<Item, Any> { CardPresenter.CardItem.Item(ItemContext(it)) } }
        .let { if (isCached) it.cachedIn(viewModelScope) else it }

    /** How many items the grid's list has in all, as its source last said. */
    fun getItemsCount(): Int = (latestSource as? CountableItemsPagingSource)?.itemsCount ?: 0

    private companion object {
        const val PAGE_SIZE = 20
    }
}
