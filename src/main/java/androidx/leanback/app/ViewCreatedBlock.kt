package androidx.leanback.app

import android.view.View
import androidx.paging.LoadState
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.launch
import tv.vhx.tv.adapter.PagingObjectAdapter

/** While the grid is shown: its cards go to the adapter, and once loaded an empty purchases grid says so. */
internal suspend fun viewCreatedBlock(fragment: TvItemsGridFragment, view: View) = coroutineScope {
    @Suppress("UNCHECKED_CAST")
    val adapter = fragment.adapter as PagingObjectAdapter<Any>
    launch { fragment.model.items.collectLatest(adapter::submitData) }
    launch {
        adapter.loadStateFlow.distinctUntilChangedBy { it.refresh }.collect { states ->
            if (states.refresh is LoadState.NotLoading) fragment.updatePurchaseTabSubtitle(adapter.size() == 0)
        }
    }
}
