/*
 * Adapts Paging 3 data to Leanback's ObjectAdapter. An AsyncPagingDataDiffer holds the pages. Each
 * list change it computes is forwarded to the matching ObjectAdapter notify call, so the rows
 * update in place. Reads through get count as item accesses, and these let the pager fetch further
 * pages.
 */
package tv.vhx.tv.adapter

import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.SinglePresenterSelector
import androidx.paging.AsyncPagingDataDiffer
import androidx.paging.PagingData
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import kotlinx.coroutines.Dispatchers

/** A Leanback adapter over paged data: reading an item near the end loads the next page. */
class PagingObjectAdapter<T : Any>(presenterSelector: PresenterSelector, diffCallback: DiffUtil.ItemCallback<T>) :
    ObjectAdapter(presenterSelector) {

    /**
     * Diffs are computed on Dispatchers.Default, and the results are delivered on Main, where the
     * notify calls must run.
     */
    private val differ = AsyncPagingDataDiffer(diffCallback, object : ListUpdateCallback {
        override fun onInserted(position: Int, count: Int) = notifyItemRangeInserted(position, count)
        override fun onRemoved(position: Int, count: Int) = notifyItemRangeRemoved(position, count)
        override fun onMoved(fromPosition: Int, toPosition: Int) = notifyItemMoved(fromPosition, toPosition)
        override fun onChanged(position: Int, count: Int, payload: Any?) = notifyItemRangeChanged(position, count, payload)
    }, Dispatchers.Main, Dispatchers.Default)

    /** The items loaded so far. */
    val items: List<T> get() = differ.snapshot().items

    override fun size(): Int = differ.itemCount

    /**
     * Unlike items, getItem reports the access to the differ. Reading a position near the loaded
     * end makes the pager fetch the next page.
     */
    override fun get(position: Int): Any? = differ.getItem(position)

    val loadStateFlow get() = differ.loadStateFlow

    /**
     * The library's submitData suspends for as long as this PagingData is in use. It needs its own
     * coroutine, for example under collectLatest.
     */
    suspend fun submitData(pagingData: PagingData<T>) = differ.submitData(pagingData)

    companion object {
        // Builds an adapter with a single presenter that compares items only by equals, for both
        // identity and content. The lint suppression covers that equals check on Any.
        operator fun invoke(presenter: Presenter): PagingObjectAdapter<Any> =
            PagingObjectAdapter(SinglePresenterSelector(presenter), object : DiffUtil.ItemCallback<Any>() {
                override fun areItemsTheSame(oldItem: Any, newItem: Any) = oldItem == newItem
                @Suppress("DiffUtilEquals")
                override fun areContentsTheSame(oldItem: Any, newItem: Any) = oldItem == newItem
            })
    }
}
