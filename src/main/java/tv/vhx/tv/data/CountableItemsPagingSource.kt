/*
 * Loads pages of items through the given lambda, starting at page 1, with no previous keys. Each
 * load also records the largest total count the server has reported so far.
 */
package tv.vhx.tv.data

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.ItemListPage

/** Pages of items (pages numbered from 1) that also tell how many items there are in all ([itemsCount]). */
class CountableItemsPagingSource(private val loadPage: suspend (page: Int, pageSize: Int) -> ItemListPage<out Item>) :
    PagingSource<Int, Item>() {

    /**
     * Only ever grows, because each load keeps the larger of the reported total and the current
     * value.
     */
    var itemsCount: Int = 0
        private set

    override fun getRefreshKey(state: PagingState<Int, Item>): Int? = null

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Item> = try {
        val page = params.key ?: 1
        val result = loadPage(page, params.loadSize.coerceAtLeast(1))
        itemsCount = maxOf(result.pagination.total, itemsCount)
        // The server's next page is preferred. Otherwise the next page is page+1 while items came
        // back and more remain. Example: page 2, loadSize 20, total 50 gives 50 > 40, so next is
        // 3. On page 3, 50 > 60 is false, so next is null.
        val next = result.pagination.next ?: (page + 1).takeIf { result.items.isNotEmpty() && result.pagination.total > page * params.loadSize }
        LoadResult.Page(result.items, prevKey = null, nextKey = next)
    } catch (e: Exception) {
        LoadResult.Error(e)
    }
}
