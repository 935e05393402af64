/*
 * Loads live chat messages from Firebase into paging pages keyed by message key. Each load fetches
 * the messages for the key, reverses them and converts each snapshot into a comment item. The
 * first fetched message's key becomes the next key, and an empty fetch ends paging.
 */
package tv.vhx.comment

import androidx.paging.PagingSource
import androidx.paging.PagingState
import kotlinx.coroutines.tasks.await
import tv.vhx.api.models.live.LiveChatMessage
import tv.vhx.api.models.live.LiveEngagementFirebaseProvider

class LiveChatPagingSource : PagingSource<String, LiveCommentsPagingAdapter.CommentItem >() {

    private val defaultKey = ""

    /**
     * Every refresh restarts from the empty default key and ignores the paging state.
     */
    override fun getRefreshKey(state: PagingState<String, LiveCommentsPagingAdapter.CommentItem>): String {
        return defaultKey
    }

    override suspend fun load(params: LoadParams<String>): LoadResult<String, LiveCommentsPagingAdapter.CommentItem> {
        return try {
            val livechatMessages = LiveEngagementFirebaseProvider.FirebaseLiveChat.getLiveChatMessages(params.key)
                ?.await()?.children?.toList() ?: listOf()

            if (livechatMessages.isNotEmpty()) {
                // Snapshots that don't parse into a LiveChatMessage are dropped, and each kept
                // message gets its snapshot key.
                val comments = livechatMessages.reversed().mapNotNull { snapshot ->
                    val message = snapshot.getValue(LiveChatMessage::class.java)
                    message?.let {
                        LiveChatMessage.toLiveChatComment(it.copy(key = snapshot.key))
                    }
                }

                LoadResult.Page(
                    data = comments,
                    prevKey = null,
                    nextKey = livechatMessages.first().key
                )

            } else {
                LoadResult.Page(
                    data = listOf(),
                    prevKey = null,
                    nextKey = null
                )
            }
        } catch (e: Exception) {
            // A failure comes back as a normal page holding one Error item, and its null next key
            // stops further loads.
            LoadResult.Page(
                data = listOf(LiveCommentsPagingAdapter.CommentItem.Error(e)),
                prevKey = null,
                nextKey = null
            )
        }

    }
}
