/*
 * Wraps the OTT API's endpoints in small client objects, scoped by what each needs. PublicApi
 * handles pre-sign-in activation. SiteRemoteAPIClient handles a site's catalogue and search, with
 * inner clients for one product, collection or live event. UserRemoteApiClient handles a user's
 * lists, and ProfileRemoteApiClient handles viewer profiles. Most calls pass straight to
 * ApiServices and return RxJava Singles or Completables; chapters and the profile calls are
 * suspend functions instead. Profile calls go through a separate Retrofit interface,
 * ProfileService, and a 403 on update or delete becomes ProfileNotAccessibleException.
 */
package tv.vhx.api.client.remote

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.video.LatestVideoLiveStatus
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import tv.vhx.api.ApiServices
import tv.vhx.api.RestClient
import tv.vhx.api.client.ProfileApiClient
import tv.vhx.api.client.ProfileNotAccessibleException
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEngagementAuthResponse
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.profile.AskVerificationResponse
import tv.vhx.api.models.profile.ProfilePicture
import tv.vhx.api.models.profile.ProfilePicturesResponse
import tv.vhx.api.models.profile.ProfileRequest
import tv.vhx.api.models.profile.ProfileWrappedRequest
import tv.vhx.api.models.profile.ProfilesResponse
import tv.vhx.api.models.profile.UpdateAskVerificationRequest
import tv.vhx.api.models.profile.UserProfile
import tv.vhx.api.models.profile.VerificationCodeResponse
import tv.vhx.api.models.video.Video
import tv.vhx.api.response.CategoriesPage
import tv.vhx.api.response.CollectionItemsPage
import tv.vhx.api.response.HubsPage
import tv.vhx.api.response.ProductsPage
import tv.vhx.api.response.ResultsPage
import tv.vhx.api.response.UpNextPageItemsPage
import tv.vhx.api.response.VideosPage
import tv.vhx.search.models.SearchFilter
import tv.vhx.search.models.SearchFilterOption
import tv.vhx.search.models.SearchFilterOptionsResponse
import tv.vhx.search.models.SearchFiltersResponse
import tv.vhx.ui.item.UpNextContext
import tv.vhx.video.player.Chapter

/**
 * The remote side of [tv.vhx.api.client.VimeoOTTApiClient]: each client calls the OTT API through
 * [RestClient], read anew on every call so a changed base URL or token is used.
 */
object VimeoOTTRemoteApiClient {

    /**
     * Each method calls this when it is invoked, so every request uses the ApiServices instance
     * that is current when the method is called, not when the Single is subscribed.
     */
    private val api: ApiServices get() = RestClient.apiServices

    /** Calls made before anyone signs in: the TV activation code and its token. */
    object PublicApi {

        /** A code the user enters on the website to sign this device in. */
        data class AuthenticationCode(
            @SerializedName("code") val code: String = "",
            @SerializedName("expires_in") val expiresIn: Long = 0
        )

        /** A fresh code on each subscription. */
        val authenticationCode: Single<AuthenticationCode> get() = api.authenticationCode()

        /** Fails (HTTP 404) until the code has been entered on the website, then gives the user's token. */
        fun fetchOAuthToken(code: String): Single<OAuthToken> = api.activationToken(code)
    }

    /**
     * siteId is passed into each site-scoped call; the inner clients reuse it from the enclosing
     * instance.
     */
    class SiteRemoteAPIClient(val siteId: String) {

        /**
         * Nullable arguments are passed through to ApiServices unchanged.
         */
        fun categories(page: Int, hubId: Long?, pageSize: Int?): Single<CategoriesPage> = api.categories(siteId, page, hubId, pageSize)

        fun hubsSingle(page: Int): Single<HubsPage> = api.hubs(siteId, page)

        /**
         * Products and subscriptions share one endpoint. Here the ids filter the request and the
         * type is null; subscriptions sends the type "subscription" with no ids.
         */
        fun products(productIds: List<Long>, page: Int, pageSize: Int?): Single<ProductsPage> =
            api.products(siteId, productIds, null, page, pageSize)

        fun subscriptions(page: Int, pageSize: Int?): Single<ProductsPage> = api.products(siteId, null, "subscription", page, pageSize)

        fun withProduct(productId: Long) = ProductRemoteApiClient(productId)

        fun collection(collectionId: Long): Single<Collection> = api.collection(siteId, collectionId)

        fun collectionApi(collectionId: Long) = CollectionRemoteApiClient(collectionId)

        fun liveEventApi(liveEventId: Long) = LiveEventRemoteApiClient(liveEventId)

        fun video(videoId: Long): Single<Video> = api.video(siteId, videoId)

        /** A negative context (no collection) lets the server follow the video's own collection. */
        fun upNextVideos(videoId: Long, upNextContext: UpNextContext?, page: Int): Single<UpNextPageItemsPage> =
            api.upNext(siteId, videoId, upNextContext?.takeIf { it >= 0 }, page)

        /**
         * A suspend call, unlike its neighbours: it returns the page directly, so errors arrive as
         * exceptions rather than through a Single.
         */
        suspend fun videoChapters(videoId: Long): Chapter.Page = api.chapters(siteId, videoId)

        fun searchFilters(): Single<SearchFiltersResponse> = api.searchFilters(siteId)

        fun searchFilterOptions(filter: SearchFilter, page: Int): Single<SearchFilterOptionsResponse> =
            api.searchFilterOptions(siteId, filter.key, page)

        /**
         * Searches with the type "video"; searchForCollections uses the same endpoint with the
         * type "collection".
         */
        fun searchForVideos(query: String, selectedFilters: Map<SearchFilter, Set<SearchFilterOption>>?, page: Int, pageSize: Int?): Single<ResultsPage> =
            api.search(siteId, query, "video", selectedFilters.toQuery(), page, pageSize)

        /** Videos that have this metadata (a cast member, a genre...). */
        fun searchForVideos(metadata: SearchableMetadata, selectedFilters: Map<SearchFilter, Set<SearchFilterOption>>?, page: Int, pageSize: Int?): Single<ResultsPage> =
            api.search(siteId, null, "video", selectedFilters.toQuery() + (metadata.queryKey to metadata.queryValue), page, pageSize)

        fun searchForCollections(query: String, selectedFilters: Map<SearchFilter, Set<SearchFilterOption>>?, page: Int, pageSize: Int?): Single<ResultsPage> =
            api.search(siteId, query, "collection", selectedFilters.toQuery(), page, pageSize)

        /**
         * Example: {genre: {drama, comedy}, year: {}} becomes {genre: "drama,comedy"}, and the
         * empty year filter is dropped. In the metadata search the metadata pair is added after
         * this map, so it overrides a filter with the same key.
         */
        private fun Map<SearchFilter, Set<SearchFilterOption>>?.toQuery(): Map<String, String> =
            orEmpty().filterValues { it.isNotEmpty() }.entries.associate { (filter, options) -> filter.key to options.joinToString(",") { it.value } }

        /**
         * A null userId becomes an empty string in the profile paths.
         */
        fun profileApi(userId: String?) = ProfileRemoteApiClient(siteId, userId.orEmpty())

        /**
         * Inner classes, so each call uses the enclosing client's siteId.
         */
        inner class ProductRemoteApiClient(private val productId: Long) {
            fun get(): Single<OTTProduct> = api.product(siteId, productId)
            fun items(page: Int, pageSize: Int?): Single<CollectionItemsPage> = api.productItems(siteId, productId, page, pageSize)
        }

        inner class CollectionRemoteApiClient(private val collectionId: Long) {
            fun items(page: Int, pageSize: Int?, sortBy: String?): Single<CollectionItemsPage> =
                api.collectionItems(siteId, collectionId, page, pageSize, sortBy)

            /** The video the user goes on with in this collection (a one-item page, empty when none). */
            fun resume(userId: String, type: String?): Single<ItemListPage<Video>> = api.collectionResume(siteId, collectionId, userId, type)
        }

        inner class LiveEventRemoteApiClient(private val liveEventId: Long) {
            fun get(): Single<LiveEvent> = api.liveEvent(siteId, liveEventId)

            fun pastVideos(page: Int = 1, sortBy: String? = null, pageSize: Int? = null): Single<VideosPage> =
                api.liveEventVideos(siteId, liveEventId, page, sortBy, pageSize)

            fun status(): Single<LatestVideoLiveStatus> = api.liveEventStatus(siteId, liveEventId)

            /**
             * Retrofit's enqueue runs the request asynchronously and hands the response or failure
             * to callBack; nothing is returned to the caller.
             */
            fun getEngagementRoomCredentials(displayName: String, callBack: Callback<LiveEngagementAuthResponse>) =
                api.engagementRoom(siteId, liveEventId, displayName).enqueue(callBack)
        }
    }

    /** The signed-in user's lists; the server answers 401 unless the token is this user's. */
    class UserRemoteApiClient(val userId: String, private val siteApiClient: SiteRemoteAPIClient) {

        /**
         * These calls send the user id only, with no site id.
         */
        fun getResume(page: Int, pageSize: Int?): Single<CollectionItemsPage> = api.resume(userId, page, pageSize)

        /**
         * The defaults ask for page 1, leave the page size to the server and apply no product
         * filter.
         */
        fun userProducts(page: Int = 1, pageSize: Int? = null, productIds: List<Long>? = null): Single<ProductsPage> =
            api.userProducts(userId, productIds, page, pageSize)

        fun getWatchlist(page: Int, pageSize: Int?): Single<CollectionItemsPage> = api.watchlist(userId, page, pageSize)

        /** [params] names the item: video_id, collection_id or live_event_id. */
        fun addToWatchList(params: HashMap<String, String>): Completable = api.addToWatchlist(userId, params)

        /**
         * Takes the same params map as addToWatchList.
         */
        fun removeFromWatchList(params: HashMap<String, String>): Completable = api.removeFromWatchlist(userId, params)

        fun addVideoReminder(videoId: Long): Completable = api.addVideoReminder(userId, videoId)

        fun removeVideoReminder(videoId: Long): Completable = api.removeVideoReminder(userId, videoId)
    }

    class ExtrasRemoteApiClient(private val extraFileId: Long, private val siteApiClient: SiteRemoteAPIClient) {
        /**
         * The site id comes from the given site client.
         */
        fun get(): Single<ExtraFile> = api.extra(siteApiClient.siteId, extraFileId)
    }

    /** The viewer profiles of a user: verification tokens are sha256Hex(salt + code or PIN) of a challenge's salt. */
    class ProfileRemoteApiClient(private val siteId: String, private val userId: String) : ProfileApiClient {

        /**
         * A new service is created through RestClient on each access, so every profile call uses
         * the client configuration current at that moment.
         */
        private val service: ProfileService get() = RestClient.create(ProfileService::class.java)

        override suspend fun getAll(): ProfilesResponse = service.profiles(userId)

        override suspend fun create(body: ProfileRequest): UserProfile = service.create(userId, ProfileWrappedRequest(body))

        /**
         * Only update and delete map the 403; the other profile calls let HttpException through
         * unchanged.
         */
        override suspend fun update(profileId: String, body: ProfileRequest, pin: String?): UserProfile =
            lockedAs403 { service.update(userId, profileId, ProfileWrappedRequest(body), pin) }

        /**
         * Returns an OAuthToken for the chosen profile; nothing here stores it.
         */
        override suspend fun switch(profileId: String, body: ProfileRequest): OAuthToken = service.login(userId, profileId, body)

        override suspend fun getProfilePictures(): List<ProfilePicture> = service.pictures(siteId).profilePictures

        /**
         * The verification token and the optional PIN go as query parameters of the DELETE
         * request.
         */
        override suspend fun delete(profileId: String, verificationToken: String, pin: String?) =
            lockedAs403 { service.delete(userId, profileId, verificationToken, pin) }

        override suspend fun challengeWithPin(): VerificationCodeResponse = service.challengeWithPin(userId)

        override suspend fun issueVerificationCode(): VerificationCodeResponse = service.issueVerificationCode(userId)

        override suspend fun verifyVerificationToken(verificationToken: String) = service.verify(userId, verificationToken)

        /**
         * profileIndex fills the {index} path segment; the pin and the token go as form fields.
         */
        override suspend fun resetPin(profileIndex: String, pin: String?, verificationToken: String): UserProfile =
            service.resetPin(userId, profileIndex, pin, verificationToken)

        override suspend fun askVerificationForNewProfile(): Boolean = service.settings(userId).askVerificationForNewProfile

        override suspend fun updateAskVerificationForNewProfile(value: Boolean, verificationToken: String) =
            service.updateSettings(userId, UpdateAskVerificationRequest(value, verificationToken))

        /** A locked profile (403) is reported as [ProfileNotAccessibleException]. */
        private inline fun <T> lockedAs403(call: () -> T): T = try {
            call()
        } catch (e: HttpException) {
            // Any other status rethrows the same exception, keeping its code and response.
            throw if (e.code() == 403) ProfileNotAccessibleException() else e
        }
    }

    /**
     * Paths are relative to the base URL of the Retrofit instance that RestClient.create builds.
     */
    internal interface ProfileService {
        @GET("users/{user}/profiles")
        suspend fun profiles(@Path("user") userId: String): ProfilesResponse

        @POST("users/{user}/profiles")
        suspend fun create(@Path("user") userId: String, @Body body: ProfileWrappedRequest): UserProfile

        @POST("users/{user}/profiles/{index}")
        suspend fun update(@Path("user") userId: String, @Path("index") index: String, @Body body: ProfileWrappedRequest,
                           @Query("pin") pin: String?): UserProfile

        @POST("users/{user}/profile/{index}/login")
        suspend fun login(@Path("user") userId: String, @Path("index") index: String, @Body body: ProfileRequest): OAuthToken

        @GET("sites/{site}/profile_pictures")
        suspend fun pictures(@Path("site") siteId: String): ProfilePicturesResponse

        @DELETE("users/{user}/profiles/{index}")
        suspend fun delete(@Path("user") userId: String, @Path("index") index: String, @Query("verification_token") token: String,
                           @Query("pin") pin: String?)

        @POST("users/{user}/verification/pin")
        suspend fun challengeWithPin(@Path("user") userId: String): VerificationCodeResponse

        @POST("users/{user}/verification/email")
        suspend fun issueVerificationCode(@Path("user") userId: String): VerificationCodeResponse

        /**
         * Form-encoded, so the token is sent as a form field rather than in a body object.
         */
        @FormUrlEncoded
        @POST("users/{user}/verification")
        suspend fun verify(@Path("user") userId: String, @Field("verification_token") token: String)

        @FormUrlEncoded
        @POST("users/{user}/profiles/{index}/pin")
        suspend fun resetPin(@Path("user") userId: String, @Path("index") index: String, @Field("pin") pin: String?,
                             @Field("verification_token") token: String): UserProfile

        @GET("users/{user}/profiles_settings")
        suspend fun settings(@Path("user") userId: String): AskVerificationResponse

        /**
         * The new setting and the verification token travel together in one request body.
         */
        @PUT("users/{user}/profiles_settings")
        suspend fun updateSettings(@Path("user") userId: String, @Body body: UpdateAskVerificationRequest)
    }
}
