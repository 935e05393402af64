// Stands in for androidx.paging:paging-compose (not served here): collectAsLazyPagingItems and LazyPagingItems
// (itemCount, get, peek, retry, loadState), drawn from paging-common's PagingDataPresenter.
package androidx.paging.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.paging.CombinedLoadStates
import androidx.paging.ItemSnapshotList
import androidx.paging.LoadState
import androidx.paging.LoadStates
import androidx.paging.PagingData
import androidx.paging.PagingDataEvent
import androidx.paging.PagingDataPresenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull

class LazyPagingItems<T : Any> internal constructor(private val flow: Flow<PagingData<T>>) {
    private var snapshot by mutableStateOf(ItemSnapshotList<T>(0, 0, emptyList()))

    /**
     * The presenter runs on Dispatchers.Main here, whereas paging-compose's LazyPagingItems runs
     * its presenter on Compose's AndroidUiDispatcher.Main.
     */
    private val presenter = object : PagingDataPresenter<T>(Dispatchers.Main) {
        override suspend fun presentPagingDataEvent(event: PagingDataEvent<T>) {
            snapshot = snapshot()
        }
    }

    var loadState by mutableStateOf(
        CombinedLoadStates(LoadState.Loading, NOT_LOADING, NOT_LOADING, LoadStates(LoadState.Loading, NOT_LOADING, NOT_LOADING))
    )
        private set

    val itemCount: Int get() = snapshot.size

    /** The item at [index], telling the pager it was reached (so it loads the next page in time). */
    operator fun get(index: Int): T? {
        presenter[index]
        return snapshot[index]
    }

    fun peek(index: Int): T? = snapshot[index]

    fun retry() = presenter.retry()

    fun refresh() = presenter.refresh()

    internal suspend fun collectPagingData() = flow.collectLatest { presenter.collectFrom(it) }

    internal suspend fun collectLoadState() = presenter.loadStateFlow.filterNotNull().collect { loadState = it }

    private companion object {
        val NOT_LOADING = LoadState.NotLoading(false)
    }
}

/**
 * This version takes no coroutine context, unlike paging-compose's, which accepts one to collect
 * in; here both collections run in the composition's LaunchedEffect scope.
 */
@Composable
fun <T : Any> Flow<PagingData<T>>.collectAsLazyPagingItems(): LazyPagingItems<T> {
    val items = remember(this) { LazyPagingItems(this) }
    LaunchedEffect(items) { items.collectPagingData() }
    LaunchedEffect(items) { items.collectLoadState() }
    return items
}
