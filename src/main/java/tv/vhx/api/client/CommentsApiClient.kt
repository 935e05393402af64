/*
 * Wraps the comment, like and reaction endpoints of ApiServicesV2 for one video and returns RxJava
 * Single or Completable results. userId and api are getters that re-read preferences and
 * RestClient on every call, so a sign-in change is picked up without building a new client. The
 * siteId is passed with every request, and videoId is passed to the video-scoped list and post
 * calls.
 */
package tv.vhx.api.client

import io.reactivex.Completable
import io.reactivex.Single
import tv.vhx.VHXApplication
import tv.vhx.api.ApiServicesV2
import tv.vhx.api.RestClient
import tv.vhx.api.models.video.comment.AdminLikesResponse
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.api.models.video.comment.CommentLikesResponse
import tv.vhx.api.models.video.comment.CommentReactionsResponse
import tv.vhx.api.models.video.comment.CommentsPage
import tv.vhx.api.models.video.comment.LikeCountResponse
import tv.vhx.api.models.video.comment.NewComment
import tv.vhx.api.models.video.comment.ReactionRequest
import tv.vhx.api.models.video.comment.ReactionType
import tv.vhx.util.Branded

class CommentsApiClient(
    private val videoId: Long,
    private val siteId: String = Branded.siteId.toString()
) {

    private val userId: String?
        get() = VHXApplication.preferences.userId

    private val api: ApiServicesV2
        get() = RestClient.apiServicesV2

    /**
     * The page starts at 1 by default, and a null perPage, sort or sortBy is passed through to the
     * API unchanged.
     */
    fun thread(
        page: Int = 1,
        perPage: Int? = null,
        sort: String? = null,
        sortBy: String? = null
    ): Single<CommentsPage> = api.listComments(siteId, videoId, page, perPage, sort, sortBy)

    /**
     * Single-comment operations such as fetch, delete, report, like and reaction address the
     * comment by site and comment id only, without videoId.
     */
    fun comment(commentId: Long): Single<Comment> =
        api.getComment(siteId, commentId)

    fun adminLikes(): Single<AdminLikesResponse> =
        api.listAdminLikes(siteId, videoId)

    // Null when no user is signed in
    fun viewerLikes(): Single<CommentLikesResponse>? =
        userId?.let { api.listViewerCommentLikes(siteId, it, videoId) }

    // Null when no user is signed in
    fun viewerReactions(): Single<CommentReactionsResponse>? =
        userId?.let { api.listViewerCommentReactions(siteId, it, videoId) }

    /**
     * A null parentId posts a top-level comment; a non-null one posts a reply to that comment.
     */
    fun post(content: String, parentId: Long? = null): Single<Comment> =
        api.postComment(siteId, videoId, NewComment(content, parentId))

    fun delete(commentId: Long): Completable =
        api.deleteComment(siteId, commentId)

    fun report(commentId: Long): Completable = api.reportComment(siteId, commentId)

    fun like(commentId: Long): Single<LikeCountResponse> =
        api.likeComment(siteId, commentId)

    fun unlike(commentId: Long): Single<LikeCountResponse> =
        api.unlikeComment(siteId, commentId)

    /**
     * The reaction's value travels in a ReactionRequest body when adding, but as a plain argument
     * when removing.
     */
    fun react(commentId: Long, type: ReactionType): Completable =
        api.addCommentReaction(siteId, commentId, ReactionRequest(type.value))

    fun unreact(commentId: Long, type: ReactionType): Completable =
        api.removeCommentReaction(siteId, commentId, type.value)

}
