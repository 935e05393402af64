/*
 * Serves the explore screen's hub list, its navigation style and the paged categories of one hub.
 * The hub list shows the Room copy first and then refreshes it from the server; categories page
 * straight from the server.
 */
package tv.vhx.tv.home.explore.data

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.PagingState
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.rx2.await
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.tv.home.explore.ContentHub
import tv.vhx.tv.home.explore.ContentHubNavType
import tv.vhx.tv.home.explore.entity.ContentHubEntity
import tv.vhx.util.Branded

/** The site's content hubs (kept in Room, so the last list shows when the server can't be reached) and their categories. */
class ContentHubRepository @Inject constructor() {

    private val dao get() = VHXApplication.database.contentHubs()
    private val site get() = VimeoOTTApiClient.site(Branded.siteId)

    /**
     * A missing config row or a failing read gives null, which ContentHubNavType.from turns into
     * TopBar.
     */
    val hubNavType: Flow<ContentHubNavType> = flow {
        emit(ContentHubNavType.from(runCatching { dao.config().hubNavType }.getOrNull()))
    }

    /**
     * Emits at most twice: the cached hubs if there are any, then the server's. A failed fetch
     * ends the flow quietly when cached hubs were shown, and reaches the collector only when there
     * was nothing to show.
     */
    val contentHubs: Flow<List<ContentHub>> = flow {
        val cached = dao.all()
        if (cached.isNotEmpty()) emit(cached.map(::ContentHub))
        val remote = try {
            site.hubsSingle().await().items.map { ContentHubEntity(it.id, it.title) }
        } catch (e: Exception) {
            if (cached.isEmpty()) throw e else return@flow
        }
        // The cache is replaced before emitting, so the next collection starts from this list.
        dao.replaceHubs(remote)
        emit(remote.map(::ContentHub))
    }

    /**
     * The default hub pages with a null hub id, meaning all categories; any other hub pages its
     * own.
     */
    fun getHubCategoriesPagingDataFlow(hub: ContentHub): Flow<PagingData<CollectionInfo>> =
        Pager(PagingConfig(pageSize = PAGE_SIZE, enablePlaceholders = false)) { CategoriesPagingSource(hub.id.takeIf { hub != ContentHub.default }) }.flow

    private inner class CategoriesPagingSource(private val hubId: Long?) : PagingSource<Int, CollectionInfo>() {
        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, CollectionInfo> = try {
            // A null key is the first load, page 1. The next key comes from the server's
            // pagination, and a null one ends paging; with no previous key, pages only append.
            val page = site.categories(params.key ?: 1, hubId, params.loadSize).await()
            LoadResult.Page(page.items.map { CollectionInfo(it, it.isFeatured) }, null, page.pagination.next)
        } catch (e: Exception) {
            LoadResult.Error(e)
        }

        /**
         * With no refresh key, every refresh starts again from page 1.
         */
        override fun getRefreshKey(state: PagingState<Int, CollectionInfo>): Int? = null
    }

    private companion object {
        const val PAGE_SIZE = 15
    }
}
