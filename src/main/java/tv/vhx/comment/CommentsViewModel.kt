package tv.vhx.comment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.paging.cachedIn
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.rx2.await
import tv.vhx.VHXApplication
import tv.vhx.api.client.CommentsApiClient
import tv.vhx.api.models.video.comment.AdminLikesResponse
import tv.vhx.api.models.video.comment.ReactionType

/**
 * The comments of one video: pages from the comments API merged with the viewer's likes and reactions, and the
 * viewer's own changes laid over them at once (optimistic), undone when the server refuses them.
 */
class CommentsViewModel(private val videoId: Long) : ViewModel() {

    private val api = CommentsApiClient(videoId)
    private val overlays = MutableStateFlow(CommentsOverlays(blockedUsers = VHXApplication.preferences.blockedCommentUserIds))
    private val chipOrder = mutableMapOf<Long, List<String>>()

    val sort = MutableStateFlow(CommentsSortOption.DEFAULT)

    @OptIn(ExperimentalCoroutinesApi::class)
    val comments: Flow<PagingData<CommentViewModelItem>> = sort
        .flatMapLatest { sort -> Pager(PagingConfig(pageSize = PAGE_SIZE, initialLoadSize = PAGE_SIZE)) { CommentsPagingSource(api, sort) }.flow }
        .cachedIn(viewModelScope)
        .combine(overlays) { data, overlays -> CommentsOverlayComposer.compose(data, overlays, chipOrder) }

    /** A thread (a comment and its replies) as loaded now, with the viewer's changes laid over it. */
    suspend fun thread(commentId: Long): CommentViewModelItem {
        val merged = CommentsMerger.merge(api.comment(commentId).await(), api.adminLikes().await(),
            api.viewerLikes()?.await(), api.viewerReactions()?.await())
        return overlays.value.let { o ->
            CommentsOverlayComposer.applyBlocked(CommentsOverlayComposer.applyReactionOverride(
                CommentsOverlayComposer.applyLikeOverride(merged, o.likes), o.reactions), o.blockedUsers)
        }
    }

    /** Another order: the viewer's new comments take their place in it. */
    fun setSort(option: CommentsSortOption) {
        overlays.update { it.copy(pendingPosts = emptyList()) }
        sort.value = option
    }

    /** Posts a comment (or a reply to [parentId]); a new comment shows first in the list (after pinned ones). */
    suspend fun post(content: String, parentId: Long? = null): Boolean = try {
        val comment = api.post(content, parentId).await()
        val item = CommentsMerger.merge(comment, AdminLikesResponse(), null, null)
        if (parentId == null) overlays.update { it.copy(pendingPosts = it.pendingPosts + item) }
        true
    } catch (e: Exception) {
        false
    }

    suspend fun toggleLike(item: CommentViewModelItem): Boolean {
        val liked = !item.liked
        val previous = overlays.value.likes[item.id]
        overlays.update { it.copy(likes = it.likes + (item.id to ViewerLikeState(liked, (item.likeCount + if (liked) 1 else -1).coerceAtLeast(0)))) }
        return try {
            val count = (if (liked) api.like(item.id) else api.unlike(item.id)).await().likesCount
            overlays.update { it.copy(likes = it.likes + (item.id to ViewerLikeState(liked, count))) }
            true
        } catch (e: Exception) {
            overlays.update { it.copy(likes = if (previous == null) it.likes - item.id else it.likes + (item.id to previous)) }
            false
        }
    }

    /** Adds the viewer's [type] reaction to the comment, or takes it back when it is there. */
    suspend fun toggleReaction(item: CommentViewModelItem, type: ReactionType): Boolean {
        val adding = type !in item.viewerReactions
        val counts = item.reactionChips.associate { it.type.value to it.count }.toMutableMap()
        counts[type.value] = ((counts[type.value] ?: 0) + if (adding) 1 else -1).coerceAtLeast(0)
        val previous = overlays.value.reactions[item.id]
        val reactions = if (adding) item.viewerReactions + type else item.viewerReactions - type
        overlays.update { it.copy(reactions = it.reactions + (item.id to ReactionOverride(reactions, counts))) }
        return try {
            (if (adding) api.react(item.id, type) else api.unreact(item.id, type)).await()
            true
        } catch (e: Exception) {
            overlays.update { it.copy(reactions = if (previous == null) it.reactions - item.id else it.reactions + (item.id to previous)) }
            false
        }
    }

    suspend fun delete(item: CommentViewModelItem): Boolean {
        overlays.update { it.copy(deletedIds = it.deletedIds + item.id) }
        return try {
            api.delete(item.id).await()
            overlays.update { o -> o.copy(pendingPosts = o.pendingPosts.filter { it.id != item.id }) }
            true
        } catch (e: Exception) {
            overlays.update { it.copy(deletedIds = it.deletedIds - item.id) }
            false
        }
    }

    suspend fun report(item: CommentViewModelItem): Boolean = runCatching { api.report(item.id).await() }.isSuccess

    /** Blocking is the viewer's own: the blocked authors are kept on this device. */
    fun setBlocked(item: CommentViewModelItem, blocked: Boolean) {
        val customerId = item.comment.customer.id
        val users = VHXApplication.preferences.blockedCommentUserIds.let { if (blocked) it + customerId else it - customerId }
        VHXApplication.preferences.blockedCommentUserIds = users
        overlays.update { it.copy(blockedUsers = users) }
    }

    companion object {
        private const val PAGE_SIZE = 20

        /** The comments of [videoId], kept by [owner] (the video page) for its lifetime. */
        fun of(owner: ViewModelStoreOwner, videoId: Long): CommentsViewModel =
            ViewModelProvider(owner, object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = CommentsViewModel(videoId) as T
            })["comments:$videoId", CommentsViewModel::class.java]
    }
}

/** Pages of a video's comments in the chosen order, merged with the viewer's likes and reactions. */
class CommentsPagingSource(private val api: CommentsApiClient, private val sort: CommentsSortOption) : PagingSource<Int, CommentViewModelItem>() {

    override fun getRefreshKey(state: PagingState<Int, CommentViewModelItem>): Int? = null

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, CommentViewModelItem> = try {
        val page = params.key ?: 1
        val comments = api.thread(page, params.loadSize, sort.sort, sort.sortBy).await()
        val items = CommentsMerger.merge(comments, api.adminLikes().await(), api.viewerLikes()?.await(), api.viewerReactions()?.await())
        LoadResult.Page(items, if (page > 1) page - 1 else null, comments.pagination.next)
    } catch (e: Exception) {
        LoadResult.Error(e)
    }
}
