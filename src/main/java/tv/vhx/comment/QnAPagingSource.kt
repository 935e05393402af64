/*
 * Feeds Q&A questions to the paging list as a single page fetched through QnAController and mapped
 * to comment items. load ignores params and returns null previous and next keys, so paging stops
 * after one page, and every refresh asks for key 1. Any failure, in fetching or in mapping,
 * becomes a page holding one Error item rather than a LoadResult.Error. A null or empty result
 * becomes one Empty item carrying the no-replies message.
 */
package tv.vhx.comment

import androidx.paging.PagingSource
import androidx.paging.PagingState
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.live.Question
import tv.vhx.controllers.QnAController

class QnAPagingSource : PagingSource<Int, LiveCommentsPagingAdapter.CommentItem>() {

    private val defaultKey = 1

    override fun getRefreshKey(state: PagingState<Int, LiveCommentsPagingAdapter.CommentItem>): Int? {
        return defaultKey
    }

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, LiveCommentsPagingAdapter.CommentItem> {
        val nextKey: Int? = null
        val previousKey: Int? = null
        val commentsList = try {
            QnAController().loadQuestions()
        } catch (e: Exception) {
            return LoadResult.Page(LiveCommentsPagingAdapter.CommentItem.Error(error = e).run(::listOf), previousKey, nextKey)
        }

        return try {
            val commentItem = (commentsList ?: listOf()).let {
                if(it.isEmpty()) {
                    LiveCommentsPagingAdapter.CommentItem.Empty(VHXApplication.getString(R.string.item_details_comments_no_replies_text)).run(::listOf)
                }else {
                    // Questions for which toQuestionComment returns null are dropped, so the page
                    // can hold fewer items than the number of questions.
                    it.mapNotNull(Question.Companion::toQuestionComment)
                }
            }
            LoadResult.Page(commentItem, previousKey, nextKey)
        } catch (e: Exception) {
            LoadResult.Page(LiveCommentsPagingAdapter.CommentItem.Error(error = e).run(::listOf), previousKey, nextKey)
        }
    }
    
}
