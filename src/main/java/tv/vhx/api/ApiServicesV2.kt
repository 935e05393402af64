/*
 * Declares the Retrofit endpoints for video comments and their likes and reactions, the viewer's
 * own likes and reactions on a video, and the viewer's ratings. Each call returns an RxJava Single
 * of the parsed body, or a Completable where only success matters. The paths are relative, so they
 * resolve under the base URL they are built on. RestClient builds this interface on baseUrl plus
 * v2/.
 */
package tv.vhx.api

import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import tv.vhx.api.models.rating.RatingResponse
import tv.vhx.api.models.video.comment.AdminLikesResponse
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.api.models.video.comment.CommentLikesResponse
import tv.vhx.api.models.video.comment.CommentReactionsResponse
import tv.vhx.api.models.video.comment.CommentsPage
import tv.vhx.api.models.video.comment.LikeCountResponse
import tv.vhx.api.models.video.comment.NewComment
import tv.vhx.api.models.video.comment.ReactionRequest

/** The v2 API (Retrofit): video comments with likes and reactions, and the viewer's ratings. */
interface ApiServicesV2 {

    /**
     * Only page is required. Retrofit leaves out a query parameter whose value is null, so a null
     * perPage, sort or sortBy leaves that choice to the server.
     */
    @GET("sites/{site}/videos/{video}/comments")
    fun listComments(@Path("site") siteId: String, @Path("video") videoId: Long, @Query("page") page: Int, @Query("per_page") perPage: Int?,
                     @Query("sort") sort: String?, @Query("sort_by") sortBy: String?): Single<CommentsPage>

    @GET("sites/{site}/comments/{id}")
    fun getComment(@Path("site") siteId: String, @Path("id") commentId: Long): Single<Comment>

    @GET("sites/{site}/videos/{video}/admin_likes")
    fun listAdminLikes(@Path("site") siteId: String, @Path("video") videoId: Long): Single<AdminLikesResponse>

    /**
     * Per-viewer lookups take the user id as a string path segment, unlike the numeric video and
     * comment ids.
     */
    @GET("sites/{site}/users/{user}/videos/{video}/comment_likes")
    fun listViewerCommentLikes(@Path("site") siteId: String, @Path("user") userId: String, @Path("video") videoId: Long): Single<CommentLikesResponse>

    @GET("sites/{site}/users/{user}/videos/{video}/comment_reactions")
    fun listViewerCommentReactions(@Path("site") siteId: String, @Path("user") userId: String, @Path("video") videoId: Long): Single<CommentReactionsResponse>

    @POST("sites/{site}/videos/{video}/comments")
    fun postComment(@Path("site") siteId: String, @Path("video") videoId: Long, @Body comment: NewComment): Single<Comment>

    @DELETE("sites/{site}/comments/{id}")
    fun deleteComment(@Path("site") siteId: String, @Path("id") commentId: Long): Completable

    @POST("sites/{site}/comments/{id}/report")
    fun reportComment(@Path("site") siteId: String, @Path("id") commentId: Long): Completable

    /**
     * Like and unlike use the same path, told apart by POST and DELETE. Both return the server's
     * like count, so a caller can show the server's number rather than adjusting its own.
     */
    @POST("sites/{site}/comments/{id}/likes")
    fun likeComment(@Path("site") siteId: String, @Path("id") commentId: Long): Single<LikeCountResponse>

    @DELETE("sites/{site}/comments/{id}/likes")
    fun unlikeComment(@Path("site") siteId: String, @Path("id") commentId: Long): Single<LikeCountResponse>

    /**
     * Adding a reaction sends its details as a JSON body. Removing one names the reaction type in
     * the path instead.
     */
    @POST("sites/{site}/comments/{id}/reactions")
    fun addCommentReaction(@Path("site") siteId: String, @Path("id") commentId: Long, @Body reaction: ReactionRequest): Completable

    @DELETE("sites/{site}/comments/{id}/reactions/{type}")
    fun removeCommentReaction(@Path("site") siteId: String, @Path("id") commentId: Long, @Path("type") reactionType: String): Completable

    /**
     * The rating is one resource per user, type and id: it is read with GET, set with POST and
     * removed with DELETE on the same path.
     */
    @GET("sites/{site}/users/{user}/ratings/{type}/{id}")
    fun getRating(@Path("site") siteId: String, @Path("user") userId: String, @Path("type") type: String, @Path("id") id: Long): Single<RatingResponse>

    @FormUrlEncoded
    @POST("sites/{site}/users/{user}/ratings/{type}/{id}")
    fun postRating(@Path("site") siteId: String, @Path("user") userId: String, @Path("type") type: String, @Path("id") id: Long,
                   @Field("rating") rating: String): Single<RatingResponse>

    @DELETE("sites/{site}/users/{user}/ratings/{type}/{id}")
    fun deleteRating(@Path("site") siteId: String, @Path("user") userId: String, @Path("type") type: String, @Path("id") id: Long): Completable
}
