/*
 * Declares the OTT API's endpoints for Retrofit to implement; paths are relative, so each resolves
 * against the Retrofit base URL. Catalogue calls nest under the site id, list calls under a user
 * id, and customers/me and the oauth calls take neither. Most methods return an RxJava Single or
 * Completable, which sends nothing until subscribed. chapters suspends and returns the body
 * directly, and engagementRoom returns a Call that the caller must execute or enqueue.
 */
package tv.vhx.api

import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import tv.vhx.api.models.Customer
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEngagementAuthResponse
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video
import tv.vhx.api.response.CategoriesPage
import tv.vhx.api.response.CollectionItemsPage
import tv.vhx.api.response.HubsPage
import tv.vhx.api.response.ProductsPage
import tv.vhx.api.response.ResultsPage
import tv.vhx.api.response.UpNextPageItemsPage
import tv.vhx.api.response.VideosPage
import tv.vhx.search.models.SearchFilterOptionsResponse
import tv.vhx.search.models.SearchFiltersResponse
import com.valrebex.player.ott.models.video.LatestVideoLiveStatus
import tv.vhx.api.client.remote.VimeoOTTRemoteApiClient
import tv.vhx.video.player.Chapter

/**
 * The OTT API (Retrofit): the site's catalogue, the signed-in user's lists and the OAuth endpoints.
 * Paging is page/per_page; a null argument leaves its parameter out.
 */
interface ApiServices {

    /**
     * With no per_page here, the server's default page size applies.
     */
    @GET("sites/{site}/content_hubs")
    fun hubs(@Path("site") siteId: String, @Query("page") page: Int): Single<HubsPage>

    /**
     * A null perPage lets the server pick the page size.
     */
    @GET("sites/{site}/categories")
    fun categories(@Path("site") siteId: String, @Query("page") page: Int, @Query("content_hub_id") hubId: Long?,
                   @Query("per_page") perPage: Int?): Single<CategoriesPage>

    /**
     * A list is sent as one repeated parameter per id, e.g. [3, 7] gives
     * product_ids[]=3&product_ids[]=7; an empty list adds none.
     */
    @GET("sites/{site}/products")
    fun products(@Path("site") siteId: String, @Query("product_ids[]") productIds: List<Long>?, @Query("type") type: String?,
                 @Query("page") page: Int, @Query("per_page") perPage: Int?): Single<ProductsPage>

    @GET("sites/{site}/products/{id}")
    fun product(@Path("site") siteId: String, @Path("id") productId: Long): Single<OTTProduct>

    @GET("sites/{site}/products/{id}/items")
    fun productItems(@Path("site") siteId: String, @Path("id") productId: Long, @Query("page") page: Int,
                     @Query("per_page") perPage: Int?): Single<CollectionItemsPage>

    @GET("sites/{site}/collections/{id}")
    fun collection(@Path("site") siteId: String, @Path("id") collectionId: Long): Single<Collection>

    @GET("sites/{site}/collections/{id}/items")
    fun collectionItems(@Path("site") siteId: String, @Path("id") collectionId: Long, @Query("page") page: Int,
                        @Query("per_page") perPage: Int?, @Query("sort_by") sortBy: String?): Single<CollectionItemsPage>

    /**
     * userId is required, so this query parameter is always present.
     */
    @GET("sites/{site}/collections/{id}/resume")
    fun collectionResume(@Path("site") siteId: String, @Path("id") collectionId: Long, @Query("user_id") userId: String,
                         @Query("type") type: String?): Single<ItemListPage<Video>>

    @GET("sites/{site}/videos/{id}")
    fun video(@Path("site") siteId: String, @Path("id") videoId: Long): Single<Video>

    @GET("sites/{site}/videos/{id}/up_next")
    fun upNext(@Path("site") siteId: String, @Path("id") videoId: Long, @Query("collection_id") collectionId: Long?,
               @Query("page") page: Int): Single<UpNextPageItemsPage>

    /**
     * As a suspend function this returns the parsed body and throws Retrofit's HttpException on a
     * non-2xx response instead of wrapping it.
     */
    @GET("sites/{site}/videos/{id}/chapters")
    suspend fun chapters(@Path("site") siteId: String, @Path("id") videoId: Long): Chapter.Page

    @GET("sites/{site}/live_events/{id}")
    fun liveEvent(@Path("site") siteId: String, @Path("id") liveEventId: Long): Single<LiveEvent>

    @GET("sites/{site}/live_events/{id}/videos")
    fun liveEventVideos(@Path("site") siteId: String, @Path("id") liveEventId: Long, @Query("page") page: Int,
                        @Query("sort_by") sortBy: String?, @Query("per_page") perPage: Int?): Single<VideosPage>

    @GET("sites/{site}/live_events/{id}/status")
    fun liveEventStatus(@Path("site") siteId: String, @Path("id") liveEventId: Long): Single<LatestVideoLiveStatus>

    /**
     * The display name goes in a form body. A Call runs only once, so a retry needs clone().
     */
    @FormUrlEncoded
    @POST("sites/{site}/live_events/{id}/engagement_room")
    fun engagementRoom(@Path("site") siteId: String, @Path("id") liveEventId: Long,
                       @Field("display_name") displayName: String): Call<LiveEngagementAuthResponse>

    @GET("sites/{site}/extras/{id}")
    fun extra(@Path("site") siteId: String, @Path("id") extraFileId: Long): Single<ExtraFile>

    @GET("sites/{site}/search/filters")
    fun searchFilters(@Path("site") siteId: String): Single<SearchFiltersResponse>

    /**
     * Retrofit URL-encodes the filter before placing it in the path.
     */
    @GET("sites/{site}/search/filters/{filter}/options")
    fun searchFilterOptions(@Path("site") siteId: String, @Path("filter") filter: String, @Query("page") page: Int): Single<SearchFilterOptionsResponse>

    /** [filters]: each filter's (or metadata's) key with its values joined by commas. */
    @GET("sites/{site}/search")
    fun search(@Path("site") siteId: String, @Query("q") query: String?, @Query("type") type: String,
               @QueryMap filters: Map<String, String>, @Query("page") page: Int, @Query("per_page") perPage: Int?): Single<ResultsPage>

    @GET("users/{user}/resume")
    fun resume(@Path("user") userId: String, @Query("page") page: Int, @Query("per_page") perPage: Int?): Single<CollectionItemsPage>

    @GET("users/{user}/products")
    fun userProducts(@Path("user") userId: String, @Query("product_ids[]") productIds: List<Long>?, @Query("page") page: Int,
                     @Query("per_page") perPage: Int?): Single<ProductsPage>

    @GET("users/{user}/watchlist")
    fun watchlist(@Path("user") userId: String, @Query("page") page: Int, @Query("per_page") perPage: Int?): Single<CollectionItemsPage>

    /**
     * Each map entry becomes a form field.
     */
    @FormUrlEncoded
    @POST("users/{user}/watchlist")
    fun addToWatchlist(@Path("user") userId: String, @FieldMap params: Map<String, String>): Completable

    /**
     * The same kind of map goes in the query, because this DELETE carries no form body.
     */
    @DELETE("users/{user}/watchlist")
    fun removeFromWatchlist(@Path("user") userId: String, @QueryMap params: Map<String, String>): Completable

    /**
     * Completes on a 2xx response and errors otherwise, with no body to read.
     */
    @POST("users/{user}/reminders/{video}")
    fun addVideoReminder(@Path("user") userId: String, @Path("video") videoId: Long): Completable

    @DELETE("users/{user}/reminders/{video}")
    fun removeVideoReminder(@Path("user") userId: String, @Path("video") videoId: Long): Completable

    @DELETE("customers/{user}")
    fun deleteAccount(@Path("user") userId: String): Completable

    /**
     * No id is sent, so which customer comes back depends on the request's credentials.
     */
    @GET("customers/me")
    fun me(): Single<Customer>

    @POST("oauth/codes")
    fun authenticationCode(): Single<VimeoOTTRemoteApiClient.PublicApi.AuthenticationCode>

    /**
     * grantType defaults to "activation_code", so callers pass only the code.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    fun activationToken(@Field("code") code: String, @Field("grant_type") grantType: String = "activation_code"): Single<OAuthToken>

    /**
     * The token goes as a form field; only success or failure comes back.
     */
    @FormUrlEncoded
    @POST("oauth/revoke")
    fun revoke(@Field("token") token: String): Completable
}
