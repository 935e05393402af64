/*
 * Hands out per-site, per-user and per-resource API clients, each pairing a remote client from
 * VimeoOTTRemoteApiClient with matching VimeoOTTLocalStorage storage. Callers start at
 * site(siteId) and then ask for a child such as collection, video, product, live event or user,
 * and several of those children use FetchPriorityStrategy to choose between stored and fetched
 * data. Fetched results are usually written back to storage and, for item pages and search
 * results, passed through PlayStateController extensions before they reach the caller.
 * OfflineContentApi wraps the offline-download tables, and assigning settings pushes the
 * collections page size into local storage.
 */
package tv.vhx.api.client

import androidx.lifecycle.LiveData
import com.valrebex.player.offline.completed
import com.valrebex.player.offline.DownloadUtil
import com.valrebex.player.ott.api.OttClient
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.LatestVideoLiveStatus
import com.valrebex.player.ott.models.video.OttStream
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.rx2.await
import retrofit2.Callback
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.api.client.remote.VimeoOTTRemoteApiClient
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.Pagination
import tv.vhx.api.models.Product
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEngagementAuthResponse
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.purchased.PurchasedProduct
import tv.vhx.api.models.resume.LocalResumeInfo
import tv.vhx.api.models.video.ApiTextTrack
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.subtitle.OfflineSubtitle
import tv.vhx.util.download.manager.Exceptions
import kotlinx.coroutines.runBlocking
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.api.response.CategoriesPage
import tv.vhx.api.response.CollectionItemsPage
import tv.vhx.api.response.HubsPage
import tv.vhx.api.response.ProductsPage
import tv.vhx.api.response.ResultsPage
import tv.vhx.api.response.UpNextPageItemsPage
import tv.vhx.api.response.VideosPage
import tv.vhx.controllers.PlayStateController
import tv.vhx.controllers.ProtectedAccountException
import tv.vhx.controllers.UserController
import tv.vhx.controllers.UserNotAuthenticatedException
import tv.vhx.extension.infoLog
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.interactors.product.SortProductsPageInteractor
import tv.vhx.lists.mylist.MyListManager
import tv.vhx.search.models.SearchFilter
import tv.vhx.search.models.SearchFilterOption
import tv.vhx.search.models.SearchFilterOptionsResponse
import tv.vhx.search.models.SearchFiltersResponse
import tv.vhx.tvod.PurchasesManager
import tv.vhx.ui.item.UpNextContext
import tv.vhx.util.download.provider.DownloadStreamProvider
import tv.vhx.video.player.Chapter
import tv.vhx.watching.ResumeManager

object VimeoOTTApiClient {

    /**
     * Picks where a get call reads from: LOCAL reads only the stored copy, and REMOTE reads the
     * network (ProductApiClient falls back to storage if that fails). COMBINED reads the stored
     * copy first and fetches only if storage errors. In VideoApiClient and LiveEventApiClient,
     * COMBINED also emits a fresh remote value after the first one.
     */
    enum class FetchPriorityStrategy {
        LOCAL,
        REMOTE,
        COMBINED
    }

    // For site API client creation
    private val siteApiCache = ApiClientCacheByLong<SiteApiClient>()

    /**
     * Alias of the shared VimeoOTTLocalStorage object, used by OfflineContentApi and the settings
     * setter.
     */
    internal val localStorage = VimeoOTTLocalStorage

    /**
     * Emails for which AccountApiClient.delete returns ProtectedAccountException instead of
     * calling the delete endpoint.
     */
    private val protectedAccounts = listOf(
        "qa.account@mail.example"
    )

    val offlineContentApi = OfflineContentApi

    val publicApi = VimeoOTTRemoteApiClient.PublicApi

    /**
     * Settings has only vals, so a change means assigning a copy; for example, settings =
     * settings.copy(collectionsPageSize = 100) calls setPageSize(100). categoriesPageSize is only
     * kept on the value and is not pushed anywhere here.
     */
    var settings = Settings()
        set(value) {
            field = value
            localStorage.setPageSize(value.collectionsPageSize)
        }

    /**
     * Returns at once, because the clear runs on the RxJava io scheduler. Storage can still hold
     * data right after this call, and exceptions thrown there never reach the caller.
     */
    fun clearLocalStorage(deleteOfflineContent: Boolean) {
        Schedulers.io().scheduleDirect { localStorage.clear(deleteOfflineContent) }
    }

    /**
     * Suspends until offlineContentApi.deleteAll() returns, running that blocking call on the IO
     * dispatcher instead of the caller's thread.
     */
    suspend fun clearOfflineContent() {
        withContext(Dispatchers.IO) { offlineContentApi.deleteAll() }
    }

    /**
     * Asks siteApiCache for the client keyed by siteId, with the lambda building a new
     * SiteApiClient when the cache needs one. The per-site user and product caches live on that
     * instance.
     */
    fun site(siteId: Long): SiteApiClient = siteApiCache.get(siteId) { SiteApiClient(siteId) }

    /**
     * Resolves the client only from product.siteId; the product's own id plays no part here.
     */
    fun product(product: Product): SiteApiClient = site(product.siteId)

    /**
     * Per-site hub that holds the site's remote client (built from the id as a string) and
     * site-scoped storage. User and product clients come from caches held on this instance, while
     * collection, video, live event, extra and series clients are built new on each call.
     */
    class SiteApiClient @Inject constructor(val siteId: Long) {

        // For user API client creation
        private val userApiClientCache = ApiClientCacheByString<UserApiClient>()

        val remoteApiClient = VimeoOTTRemoteApiClient.SiteRemoteAPIClient(siteId.toString())
        val siteStorage = VimeoOTTLocalStorage.withSite(siteId)

        // Fetches the page remotely and emits what storeCategories returns for it rather than the
        // raw response. The whole chain is subscribed on the io scheduler.
        fun categories(page: Int, hubId: Long? = null, pageSize: Int?): Single<CategoriesPage> {
            return remoteApiClient.categories(page, hubId, pageSize)
                    .flatMap { VimeoOTTLocalStorage.storeCategories(it) }
                    .subscribeOn(Schedulers.io())
        }

        // Pure remote call with no storage step, and no subscribeOn is applied here.
        fun hubsSingle(page: Int = 1): Single<HubsPage> = remoteApiClient.hubsSingle(page)

        // Each user client is cached under its userId and keeps this site client as its parent.
        fun user(userId: String): UserApiClient = userApiClientCache.get(userId) { UserApiClient(userId, this) }

        private val productApiCache = ApiClientCacheByLong<ProductApiClient>()
        fun product(productId: Long): ProductApiClient = productApiCache.get(productId) { ProductApiClient(productId, this) }

        // The fetched page goes through BrandInteractor first and then SortProductsPageInteractor,
        // both given the requested ids. The sort therefore sees the page after any brand patch has
        // been applied.
        fun products(
            productIds: List<Long>,
            page: Int = 1,
            pageSize: Int? = null
        ): Single<ProductsPage> = remoteApiClient.products(
            productIds = productIds,
            page = page,
            pageSize = pageSize
        )
            .map { BrandInteractor.patchProductsPageIfNeeded(productIds, it) }
            .map { SortProductsPageInteractor.sort(productIds, it) }

        fun subscriptions(page: Int = 1, pageSize: Int? = null): Single<ProductsPage> =
            remoteApiClient.subscriptions(page = page, pageSize = pageSize)

        fun collection(collection: Collection) = collection(collection.id)

        // A new client, with its own storage and remote handles, is built on every call; nothing
        // is cached per collection id.
        fun collection(collectionId: Long): CollectionApiClient = CollectionApiClient(collectionId, this)

        fun seriesInfo(): SeriesInfoApiClient = SeriesInfoApiClient(this)

        // Passing the Video lets siteStorage open the storage from the object itself, while the id
        // overload below opens it by id only.
        fun video(video: Video): VideoApiClient = VideoApiClient(video, this)
        fun video(videoId: Long): VideoApiClient = VideoApiClient(videoId, this)

        fun liveEvent(liveEventId: Long): LiveEventApiClient = LiveEventApiClient(liveEventId, this)

        fun extra(extraFileId: Long): ExtrasApiClient = ExtrasApiClient(extraFileId, this)

        // Built on first access and reused for the life of this site client.
        val searchApi by lazy { SearchApiClient(this) }
    }

    data class Settings(
        val categoriesPageSize: Int = 15,
        val collectionsPageSize: Int = 50
    )

    /**
     * Thin facade over two stores. Most members delegate to localStorage.offlineContent, while
     * updateVideoFile, updateProgress, completedDownloads and the subtitle members go to the
     * downloads DAO of VHXApplication.offlineContentDatabase.
     */
    object OfflineContentApi {

        /**
         * Getter rather than stored value, so each access asks storage for a new Single; the
         * LiveData and Flow below work the same way.
         */
        val allVideos: Single<List<OfflineVideo>> get() = localStorage.offlineContent.getAll()

        val allAsLiveData: LiveData<List<OfflineVideo>> get() = localStorage.offlineContent.allAsLiveData()

        val allAsFlow: Flow<List<OfflineVideo>> get() = localStorage.offlineContent.allAsFlow()

        fun getAsFlowable(videoId: Long): Flowable<OfflineVideo?> =
                localStorage.offlineContent.getAsFlowable(videoId)

        fun firstWaitingConnectionDownload(): Single<OfflineVideo?> =
                localStorage.offlineContent.firstWaitingConnectionDownload()

        fun firstQueuedDownload(): Single<OfflineVideo?> =
                localStorage.offlineContent.firstQueuedDownload()

        /**
         * Returns a plain Int rather than an Rx type, so the caller waits for the count.
         */
        fun countRunningDownloads(): Int = localStorage.offlineContent.countRunningDownloads()

        /**
         * Any storage error is replaced by Exceptions.VideoNotFoundException carrying the
         * requested id, so callers get that exception type for every failure of this lookup.
         */
        operator fun get(offlineVideoId: Long): Single<OfflineVideo> = localStorage.offlineContent.get(offlineVideoId).map { it }
                .onErrorResumeNext { Single.error(Exceptions.VideoNotFoundException(offlineVideoId)) }

        fun has(offlineVideoId: Long): Single<Boolean> = localStorage.offlineContent.has(offlineVideoId)

        /**
         * The DownloadUtil tracker wins: if it has a download under the id's string form (id 42 is
         * looked up as "42"), that download's completed flag is the answer. Only ids the tracker
         * doesn't know fall back to the stored record.
         */
        fun hasCompleted(offlineVideoId: Long): Single<Boolean> {
            val download = DownloadUtil.getInstance().downloadTracker.getDownload(offlineVideoId.toString())
            return if (null != download) Single.just(download.completed) else localStorage.offlineContent.hasCompleted(offlineVideoId)
        }

        fun getApiTextTracks(offlineVideoId: Long): Single<List<ApiTextTrack>> = localStorage.offlineContent.getApiTextTracks(offlineVideoId)

        fun getQueuedApiTextTracks(): Single<List<ApiTextTrack>> = localStorage.offlineContent.getQueuedTextTracks()

        /**
         * Runs synchronously on the caller's thread, unlike clearOfflineContent, which moves it to
         * the IO dispatcher.
         */
        fun deleteAll() {
            localStorage.offlineContent.deleteAll()
        }

        /**
         * Save and update log the id and legacyStatus under the same database tag and differ only
         * in the storage call they make.
         */
        fun save(offlineVideo: OfflineVideo) {
            infoLog("[DATABASE] - SAVING OfflineVideo - id:${offlineVideo.id}; status:${offlineVideo.legacyStatus}")
            localStorage.offlineContent.save(offlineVideo)
        }

        fun update(offlineVideo: OfflineVideo) {
            infoLog("[DATABASE] - UPDATING OfflineVideo - id:${offlineVideo.id}; status:${offlineVideo.legacyStatus}")
            localStorage.offlineContent.update(offlineVideo)
        }

        fun save(apiTextTrack: ApiTextTrack) {
            localStorage.offlineContent.save(apiTextTrack)
        }

        fun delete(offlineVideo: OfflineVideo) {
            infoLog("[DATABASE] - DELETING OfflineVideo - id:${offlineVideo.id}; status:${offlineVideo.legacyStatus}")
            localStorage.offlineContent.delete(offlineVideo)
        }

        suspend fun delete(offlineVideoId: Long) {
            infoLog("[DATABASE] - DELETING OfflineVideo - id:$offlineVideoId;")
            localStorage.offlineContent.delete(offlineVideoId)
        }

        /**
         * expirationDate defaults to 0 and offlineLicenseId to null. A call with only the id and
         * URL passes those defaults on to storage.
         */
        fun updateLicense(
                offlineVideoId: Long,
                licenseUrl: String?,
                expirationDate: Long = 0,
                offlineLicenseId: ByteArray? = null
        ) {
            localStorage.offlineContent.updateLicense(
                    offlineVideoId = offlineVideoId,
                    licenseUrl = licenseUrl,
                    expirationDate = expirationDate,
                    offlineLicenseId = offlineLicenseId
            )
        }

        fun updateDownloadPath(id: Long, path: String) {
            localStorage.offlineContent.updateDownloadPath(id, path)
        }

        /**
         * Reads completed rows from offlineContent storage, whereas completedDownloads reads the
         * downloads DAO by DownloadStatus.COMPLETED.
         */
        suspend fun completedLegacyDownloads(): List<OfflineVideo> = localStorage.offlineContent.completedDownloads()

        fun notCompletedDownloads(): Single<List<OfflineVideo>> = localStorage.offlineContent.notCompletedDownloads()

        suspend fun getNextDownloadOrder(): Int = localStorage.offlineContent.getNextDownloadOrder()

        fun countOfflineVideos(): Single<Int> = localStorage.offlineContent.countOfflineVideos()

        /**
         * Getter, so the DAO is taken from the application database on each use rather than held
         * in a field.
         */
        private val downloads get() = VHXApplication.offlineContentDatabase.downloads()

        /** Stores the video for download (not started yet, last in the queue). */
        fun put(video: Video): Single<OfflineVideo> = Single.fromCallable {
            OfflineVideo(video).also {
                // runBlocking bridges the suspend call inside the Callable and blocks the
                // subscribing thread until the next order arrives. The order is set before save,
                // so the stored row already carries it.
                it.downloadOrder = runBlocking { getNextDownloadOrder() }
                save(it)
            }
        }

        /**
         * Deferred: the file update runs only when the Completable is subscribed.
         */
        fun updateVideoFile(id: Long, file: String): Completable = Completable.fromAction { downloads.updateFile(id, file) }

        fun updateProgress(id: Long, currentBytes: Long, totalBytes: Long) = downloads.updateProgress(id, currentBytes, totalBytes)

        fun completedDownloads(): Single<List<OfflineVideo>> = downloads.withStatus(DownloadStatus.COMPLETED)

        /**
         * Blocks the calling thread until the suspend delete(id) finishes.
         */
        fun deleteVideo(id: Long) = runBlocking { delete(id) }

        fun deleteVideos() = deleteAll()

        fun getSubtitle(id: String): Single<OfflineSubtitle> = downloads.subtitle(id)

        fun putSubtitle(subtitle: OfflineSubtitle) = downloads.saveSubtitle(subtitle)

        val queuedSubtitles: Single<List<OfflineSubtitle>> get() = downloads.subtitlesWithStatus(DownloadStatus.QUEUED)

        fun deleteSubtitles() = downloads.deleteSubtitles()
    }

    /**
     * Per-user client under a site, whose remote client wraps the site's remote client with the
     * userId. Every manager and sub-API is lazy, so each is built on first use and then reused.
     * Each manager wraps the matching sub-API on this same instance.
     */
    class UserApiClient(
        val userId: String,
        val siteApiClient: SiteApiClient
    ) {

        val remoteApiClient = VimeoOTTRemoteApiClient.UserRemoteApiClient(userId, siteApiClient.remoteApiClient)

        val resumeManager by lazy { ResumeManager(resumeApi) }
        val myListManager by lazy { MyListManager(myListApi) }
        val purchasesManager by lazy { PurchasesManager(purchasesApi) }
        val playStateApi by lazy { PlayStateApiClient(this) }

        val myListApi by lazy { MyListApiClient(this) }
        val resumeApi by lazy { ResumeApiClient(this) }
        val purchasesApi by lazy { PurchasesApiClient(this) }
        val accountApi by lazy { AccountApiClient(this) }

        /** The user's purchase of [product_id] (with its purchase info), or null when they hold none. */
        suspend fun getPurchasedOTTProduct(product_id: Long): OTTProduct? = purchasesApi.item(product_id).await().items.firstOrNull() as? OTTProduct
    }

    class PlayStateApiClient(private val userApiClient: UserApiClient) {

        private val playStateStorage = userApiClient.siteApiClient.siteStorage.playStates()

        /**
         * Fetches play states through OttClient, keeps only PlayState entries, and passes them to
         * saveIfNewer. The emitted list is what saveIfNewer returns, not the raw response.
         */
        fun updatePlayStateFor(videoIds: List<Long>): Single<List<PlayState>> {
            return OttClient.instance.playStatesFor(userApiClient.userId, videoIds)
                    .map { it.filterIsInstance<PlayState>() }
                    .flatMap { playStateStorage.saveIfNewer(*it.toTypedArray()) }
        }
    }

    class ProductApiClient(val productId: Long, siteApiClient: SiteApiClient) {

        private val productRemoteAPIClient = siteApiClient.remoteApiClient.withProduct(productId)
        private val productStorage = VimeoOTTLocalStorage.ProductStorage(productId)

        /**
         * Defaults to COMBINED. REMOTE does not save the fetched product, while COMBINED's
         * fallback goes through fetchRemoteAndSave and does.
         */
        fun get(fetchStrategy: FetchPriorityStrategy = FetchPriorityStrategy.COMBINED): Single<OTTProduct> {
            return when (fetchStrategy) {
                FetchPriorityStrategy.LOCAL -> productStorage.get()
                FetchPriorityStrategy.COMBINED -> productStorage.get().onErrorResumeNext { fetchRemoteAndSave() }
                FetchPriorityStrategy.REMOTE -> productRemoteAPIClient.get().onErrorResumeNext { productStorage.get() }
            }
        }

        /**
         * Emits the product only after productStorage.save completes, so a failed save fails the
         * whole Single.
         */
        private fun fetchRemoteAndSave(): Single<OTTProduct> {
            return productRemoteAPIClient.get()
                    .flatMap { product -> productStorage.save(product).toSingle { product } }
        }

        fun items(
            page: Int = 1,
            pageSize: Int? = null,
            forceUpdate: Boolean = false
        ): Flowable<CollectionItemsPage> {
            return with(PlayStateController) {
                // Saves the remote items under this page number before the play-state step runs on
                // the page.
                val remoteFetchSingle = productRemoteAPIClient.items(page, pageSize)
                        .flatMap { productStorage.saveItems(it.items, page).andThen(Single.just(it)) }
                        .updatePlayStatesCollectionItemsPage()

                // For the first page without forceUpdate, the stored items are emitted first and
                // the remote page is merged in after them. If the stored list is empty or fails,
                // the fallback subscribes to remoteFetchSingle as well as the merge.
                if (page == 1 && !forceUpdate) {
                    // A stored page gets a Pagination built from its size: 12 stored items give
                    // Pagination(12, 12, null, null, null).
                    productStorage.items()
                            .map {
                                // Turns an empty cache into an error so that onErrorResumeNext
                                // treats it as a miss.
                                if (it.isEmpty()) throw Exception("No items on cache for this product")
                                it
                            }
                            .map { CollectionItemsPage(it, Pagination(it.size, it.size, null, null, null)) }
                            .onErrorResumeNext { remoteFetchSingle }
                            .mergeWith(remoteFetchSingle)
                } else {
                    // Later pages and forced refreshes skip the cache and emit only the remote
                    // page.
                    remoteFetchSingle.toFlowable()
                }.subscribeOn(Schedulers.io())
            }
        }
    }

    /**
     * Remote only; extras are neither read from nor written to local storage.
     */
    class ExtrasApiClient(private val extraFileId: Long, private val siteApiClient: SiteApiClient) {

        private val extrasRemoteApiClient = VimeoOTTRemoteApiClient.ExtrasRemoteApiClient(extraFileId, siteApiClient.remoteApiClient)

        fun get(): Single<ExtraFile> = extrasRemoteApiClient.get()
    }

    class LiveEventApiClient(private val liveEventId: Long, private val siteApiClient: SiteApiClient) {

        val liveEventStorage = siteApiClient.siteStorage.liveEvent()

        /**
         * LOCAL opens a new liveEvent storage handle rather than using the liveEventStorage field.
         * COMBINED emits the stored event, or a fetched one if storage fails, and then appends a
         * fresh fetch, so subscribers usually get two values.
         */
        fun get(fetchStrategy: FetchPriorityStrategy): Flowable<LiveEvent> {
            return when (fetchStrategy) {
                FetchPriorityStrategy.LOCAL -> siteApiClient.siteStorage.liveEvent().get(liveEventId).toFlowable()
                FetchPriorityStrategy.REMOTE -> fetchRemoteAndSave().flatMap(liveEventStorage::saveAsync).toFlowable()
                FetchPriorityStrategy.COMBINED -> {
                    siteApiClient.siteStorage.liveEvent().get(liveEventId)
                            .onErrorResumeNext { fetchRemoteAndSave() }
                            .concatWith(fetchRemoteAndSave())
                }
            }
        }

        /**
         * Emits what saveAsync returns after storing the fetched event.
         */
        private fun fetchRemoteAndSave(): Single<LiveEvent> {
            return siteApiClient.remoteApiClient.liveEventApi(liveEventId).get()
                    .flatMap { liveEventStorage.saveAsync(it) }
        }

        /**
         * This overload forwards sortBy; the overload below passes only page and pageSize, by
         * name.
         */
        fun pastVideos(page: Int = 1, sortBy: String? = null, pageSize: Int? = null): Single<VideosPage> {
            return siteApiClient.remoteApiClient.liveEventApi(liveEventId).pastVideos(page, sortBy, pageSize)
        }

        fun getStatus(): Single<LatestVideoLiveStatus> {
            return siteApiClient.remoteApiClient.liveEventApi(liveEventId).status()
        }

        fun pastVideos(page: Int = 1, pageSize: Int? = null): Single<VideosPage> =
                siteApiClient.remoteApiClient.liveEventApi(liveEventId).pastVideos(page = page, pageSize = pageSize)

        /**
         * Callback style rather than Rx: the result arrives through the Retrofit callback, and the
         * method returns whatever the remote call returns.
         */
        fun getEngagementRoomCredentials(
            displayName: String,
            callBack: Callback<LiveEngagementAuthResponse>
        ) = siteApiClient.remoteApiClient.liveEventApi(liveEventId)
            .getEngagementRoomCredentials(displayName, callBack)
    }

    class PurchasesApiClient(private val userApiClient: UserApiClient) {
        companion object {
            /**
             * Process-wide value shared by every PurchasesApiClient. It is read only when
             * VHXApplication.isUsingQaServer() is true.
             */
            var forceExpiresAt: Date? = null
        }

        private val purchaseStorage = VimeoOTTLocalStorage.PurchaseStorage

        /**
         * When the override applies, each PurchasedProduct has its purchaseInfo replaced in place
         * with a copy whose expiresAt is the override, and it is dropped if isPurchaseExpired then
         * holds. Items that aren't PurchasedProduct are dropped too, because the safe cast gives
         * null. Otherwise the items pass through unchanged, and the original pagination is kept
         * either way.
         */
        private fun Single<ProductsPage>.forceQaExpirationIfNeeded() = map {
            val items = if (VHXApplication.isUsingQaServer() && null != forceExpiresAt) {
                it.items.mapNotNull { item ->
                    (item as? PurchasedProduct)?.run {
                        purchaseInfo = purchaseInfo.copy(expiresAt = forceExpiresAt)
                        if (isPurchaseExpired) null
                        else this
                    }
                }
            }
            else it.items

            ProductsPage(
                items,
                it.pagination
            )
        }

        /**
         * Saves every item of the page through ProductStorage.save and then emits the same page; a
         * save error fails the request.
         */
        private fun Single<ProductsPage>.saveAndReturn() = flatMap { VimeoOTTLocalStorage.ProductStorage.save(it.items).toSingle { it } }

        /**
         * The expiry override runs before saving, so storage receives the filtered, re-dated
         * items.
         */
        fun items(page: Int = 1, pageSize: Int? = null): Single<ProductsPage> {
            return userApiClient.remoteApiClient.userProducts(
                page = page,
                pageSize = pageSize
            ).forceQaExpirationIfNeeded().saveAndReturn().subscribeOn(Schedulers.io())
        }

        fun item(productId: Long): Single<ProductsPage> {
            return userApiClient.remoteApiClient.userProducts(
                productIds = listOf(productId)
            ).forceQaExpirationIfNeeded().saveAndReturn().subscribeOn(Schedulers.io())
        }

        /**
         * Local storage only; these two calls never contact the server.
         */
        fun delete(productId: Long) = purchaseStorage.delete(productId)

        fun listExpired() = purchaseStorage.listExpired()
    }

    class ResumeApiClient(private val userApiClient: UserApiClient) {

        /**
         * Remote only, and unlike the watchlist and search pages, no play-state update is applied.
         */
        fun items(page: Int = 1, pageSize: Int? = null): Single<CollectionItemsPage> {
            return userApiClient.remoteApiClient.getResume(page, pageSize)
        }
    }

    /**
     * Every search result page is passed through PlayStateController.updateResultsPlayStates
     * before it is emitted.
     */
    class SearchApiClient(private val siteApiClient: SiteApiClient) {

        fun filters(): Single<SearchFiltersResponse> {
            return siteApiClient.remoteApiClient.searchFilters()
        }

        fun filterOptions(filter: SearchFilter, page: Int): Single<SearchFilterOptionsResponse> {
            return siteApiClient.remoteApiClient.searchFilterOptions(filter, page)
        }

        fun videos(
            query: String,
            selectedFilters: Map<SearchFilter, Set<SearchFilterOption>>? = null,
            page: Int = 1,
            pageSize: Int? = null
        ): Single<ResultsPage> {
            return with(PlayStateController) {
                siteApiClient.remoteApiClient.searchForVideos(query, selectedFilters, page, pageSize).updateResultsPlayStates()
            }
        }

        fun videos(
            searchableMetadata: SearchableMetadata,
            selectedFilters: Map<SearchFilter, Set<SearchFilterOption>>? = null,
            page: Int = 1,
            pageSize: Int? = null
        ): Single<ResultsPage> {
            return with(PlayStateController) {
                siteApiClient.remoteApiClient.searchForVideos(searchableMetadata, selectedFilters, page, pageSize).updateResultsPlayStates()
            }
        }

        fun collections(
            query: String,
            selectedFilters: Map<SearchFilter, Set<SearchFilterOption>>? = null,
            page: Int = 1,
            pageSize: Int? = null
        ): Single<ResultsPage> {
            return with(PlayStateController) {
                siteApiClient.remoteApiClient.searchForCollections(query, selectedFilters, page, pageSize).updateResultsPlayStates()
            }
        }
    }

    class SeriesInfoApiClient(val siteApiClient: SiteApiClient) {

        /**
         * Reads and writes LocalResumeInfo in site storage only.
         */
        private val seriesInfoStorage = siteApiClient.siteStorage.localResumeInfo()

        fun save(localResumeInfo: LocalResumeInfo) = seriesInfoStorage.save(localResumeInfo)

        fun get(seriesInfoId: Long) = seriesInfoStorage.get(seriesInfoId)

    }

    class CollectionApiClient(
        val collectionId: Long,
        val siteApiClient: SiteApiClient
    ) {

        private val collectionStorage = siteApiClient.siteStorage.collection(collectionId)
        private val remoteClient = siteApiClient.remoteApiClient.collectionApi(collectionId)

        fun getCached(): Single<Collection> {
            return collectionStorage.get().subscribeOn(Schedulers.io())
        }

        /**
         * Fetches through the site remote client rather than the per-collection remoteClient, then
         * emits what save returns.
         */
        fun getRemote(): Single<Collection> {
            return siteApiClient.remoteApiClient.collection(collectionStorage.collectionId)
                    .subscribeOn(Schedulers.io())
                    .flatMap { save(it) }
        }

        /**
         * The negative ids use the UserController managers and throw UserNotAuthenticatedException
         * at call time, not inside the Single, when the manager is null. Other ids go to the
         * remote when forceUpdate is set and otherwise to the cache with a remote fallback.
         */
        fun get(forceUpdate: Boolean = false): Single<Collection> {
            // Negative ids are the user's resume (-1), watchlist (-2) and purchases (-3) collections
            return when {
                collectionId == -2L -> UserController.myListManager?.asyncCollection ?: throw UserNotAuthenticatedException()
                collectionId == -3L -> UserController.purchasesManager?.asyncCollection ?: throw UserNotAuthenticatedException()
                collectionId == -1L -> UserController.resumeManager?.asyncCollection ?: throw UserNotAuthenticatedException()
                forceUpdate -> getRemote()
                else -> getCached().onErrorResumeNext(getRemote())
            }
        }

        /**
         * Unlike get(forceUpdate), this overload gives no special handling to the negative ids.
         */
        fun get(fetchStrategy: FetchPriorityStrategy): Single<Collection> {
            return when (fetchStrategy) {
                FetchPriorityStrategy.REMOTE -> getRemote()
                FetchPriorityStrategy.LOCAL -> getCached()
                FetchPriorityStrategy.COMBINED -> getCached().onErrorResumeNext { getRemote() }
            }
        }

        fun save(collection: Collection): Single<Collection> = collectionStorage.save(collection)

        fun contains(item: Item): Single<Boolean> = collectionStorage.collectionContains(item)

        fun getAnalyticsTitle(): String = collectionStorage.getAnalyticsTitle()

        fun items(
            page: Int = 1,
            pageSize: Int? = null,
            forceUpdate: Boolean = false,
            sortBy: String? = null
        ): Flowable<CollectionItemsPage> {
            return with(PlayStateController) {
                // Fetches the page and, if a stored collection exists, applies its analytics title
                // to the page; otherwise the page is kept as is. The page is then saved under its
                // number and its play states are updated.
                val resultSingle = remoteClient.items(page, pageSize, sortBy)
                        .flatMap {
                            getCached()
                                    .map(it::updateAnalyticsTitle)
                                    .onErrorReturnItem(it)
                        }
                        .flatMap {
                            collectionStorage.saveItems(it, page)
                        }.updatePlayStatesCollectionItemsPage()

                // A failed remote page ends the stream with its error only after the stored page.
                if (page == 1 && !forceUpdate) {
                    // Emits the stored page and the remote page in the order they arrive. An empty
                    // stored list is still emitted here, unlike in ProductApiClient.items.
                    Single.mergeDelayError(collectionStorage.items()
                            .map { CollectionItemsPage(it, Pagination(it.size, it.size, null, null, null)) }
                            .onErrorResumeNext(resultSingle), resultSingle)
                } else {
                    resultSingle.toFlowable()
                }.subscribeOn(Schedulers.io())
            }
        }

        /**
         * Without a stored userId this emits an empty ItemListPage. Otherwise it loads the
         * collection through get() so the remote resume call can be given its type.
         */
        fun resume(): Single<ItemListPage<Video>> {
            return VHXApplication.preferences.userId
                    ?.let { userId ->
                        get()
                            .flatMap { remoteClient.resume(userId, it.type) }
                            .subscribeOn(Schedulers.io())
                    }
                    ?: Single.just(ItemListPage())
        }
    }

    class MyListApiClient(private val userApiClient: UserApiClient) {

        fun items(page: Int = 1, pageSize: Int? = null): Single<CollectionItemsPage> {
            return with(PlayStateController) {
                // The watchlist page goes through the play-state update before it is emitted.
                userApiClient.remoteApiClient.getWatchlist(page, pageSize).updatePlayStatesCollectionItemsPage()
            }
        }

        /**
         * params are forwarded unchanged to the remote watchlist call.
         */
        fun add(params: HashMap<String, String>): Completable {
            return userApiClient.remoteApiClient.addToWatchList(params)
        }

        fun remove(params: HashMap<String, String>): Completable {
            return userApiClient.remoteApiClient.removeFromWatchList(params)
        }
    }

    class AccountApiClient(private val userApiClient: UserApiClient) {

        /**
         * The stored email is read when delete() is called. A protected email produces an error
         * without any network request, and the endpoint call is subscribed on io.
         */
        fun delete(): Completable {
            return with(VHXApplication.preferences.userEmail) {
                if (protectedAccounts.contains(this))
                    Completable.error(ProtectedAccountException())
                else
                    RestClient.apiServices.deleteAccount(userApiClient.userId)
            }.subscribeOn(Schedulers.io())
        }
    }

    /**
     * The two constructors differ only in how videoStorage is opened: from the id or from the
     * Video object.
     */
    class VideoApiClient {

        val videoId: Long
        val videoStorage: VimeoOTTLocalStorage.VideoStorage
        private val siteApiClient: SiteApiClient

        constructor(videoId: Long, siteApiClient: SiteApiClient) {
            this.videoId = videoId
            this.siteApiClient = siteApiClient
            this.videoStorage = siteApiClient.siteStorage.video(videoId)
        }

        constructor(video: Video, siteApiClient: SiteApiClient) {
            this.videoId = video.id
            this.siteApiClient = siteApiClient
            this.videoStorage = siteApiClient.siteStorage.video(video)
        }

        /**
         * After a successful fetch, it starts a play-state refresh for the video inside
         * UserController.withUserApiClient as a separate io subscription. Errors from that refresh
         * go to AnalyticsClient.logException and never fail this Single. The video is then stored
         * with saveAsync.
         */
        private fun fetchRemoteAndSave(): Single<Video> =
                siteApiClient.remoteApiClient.video(videoId)
                    .doOnSuccess { video -> UserController.withUserApiClient {
                        playStateApi.updatePlayStateFor(listOf(video.id))
                            .subscribeOn(Schedulers.io())
                            .subscribe({}, AnalyticsClient::logException)
                    } }
                    .flatMap { videoStorage.saveAsync(it) }

        /**
         * LOCAL opens storage by id through siteStorage rather than the videoStorage field.
         * COMBINED emits the stored video, or a fetched one if storage fails, followed by a fresh
         * fetch.
         */
        fun get(fetchStrategy: FetchPriorityStrategy): Flowable<Video> {
            return when (fetchStrategy) {
                FetchPriorityStrategy.LOCAL -> siteApiClient.siteStorage.video(videoId).get().toFlowable()
                FetchPriorityStrategy.REMOTE -> fetchRemoteAndSave().flatMap(videoStorage::saveAsync).toFlowable()
                FetchPriorityStrategy.COMBINED ->
                    siteApiClient.siteStorage.video(videoId).get()
                            .onErrorResumeNext { fetchRemoteAndSave() }
                            .concatWith(fetchRemoteAndSave())
            }
        }

        @Deprecated("Use get(fetchStrategy: FetchPriorityStrategy) instead")
        fun get(forceUpdate: Boolean = false): Single<Video> {
            return (if (forceUpdate) get(FetchPriorityStrategy.REMOTE).firstOrError()
            else get(FetchPriorityStrategy.LOCAL).onErrorResumeNext(get(FetchPriorityStrategy.REMOTE)).firstOrError())
                    .subscribeOn(Schedulers.io())
        }

        /**
         * Synchronous storage read on the caller's thread.
         */
        fun getTitle(): String = videoStorage.getTitle()

        fun downloadStream(): Single<OttStream> {
            // The provider is built inside fromCallable, so the stream is resolved only on
            // subscription, on the subscribing thread, since no scheduler is set.
            return Single.fromCallable {
                DownloadStreamProvider(videoId).stream
            }
        }

        fun apiTextTracks(): Single<List<ApiTextTrack>> {
            // Wraps each remote track with this videoId. On any remote error, it falls back to the
            // text tracks stored for offline use under the same id.
            return OttClient.instance.textTracksFor(videoId)
                .map { list -> list.map { ApiTextTrack(it, videoId) } }
                .onErrorResumeNext { VimeoOTTApiClient.offlineContentApi.getApiTextTracks(videoId) }
                .subscribeOn(Schedulers.io())
        }

        /**
         * Raw remote subtitles, with no offline fallback and no scheduler.
         */
        fun subtitles(): Single<List<tv.vhx.api.models.video.subtitle.Subtitle>> = OttClient.instance.textTracksFor(videoId)

        fun playState(): Single<PlayState> {
            // On a storage error with a stored userId, it builds a new UserApiClient rather than
            // the cached one from SiteApiClient.user, refreshes this video's play state and emits
            // the first result. An empty result, or no userId, rethrows the original storage
            // error.
            return videoStorage.playState().onErrorResumeNext { error ->
                VHXApplication.preferences.userId?.let { userId ->
                    UserApiClient(userId, siteApiClient).playStateApi.updatePlayStateFor(listOf(videoStorage.getVideoId())).map { it.firstOrNull() ?: throw (error) }
                } ?: throw (error)
            }.subscribeOn(Schedulers.io())
        }

        fun upNextVideos(upNextContext: UpNextContext? = null, page: Int = 1): Single<UpNextPageItemsPage> {
            return siteApiClient.remoteApiClient.upNextVideos(videoId, upNextContext, page)
        }

        /**
         * Writes the timecode to local storage only.
         */
        fun updatePlayState(timecodeInSecs: Long, durationInSecs: Long? = null): Completable {
            return videoStorage.updatePlayState(timecodeInSecs, durationInSecs)
        }

        /**
         * A null productIds becomes an empty list. Because COMBINED can emit twice, subscribers
         * may receive the list twice.
         */
        fun productIds(): Flowable<List<Long>> = get(FetchPriorityStrategy.COMBINED).map { it.productIds ?: emptyList() }

        /**
         * Suspends on the remote chapters call; nothing is read from or written to storage.
         */
        suspend fun chapters(): Chapter.Page = siteApiClient.remoteApiClient.videoChapters(videoId)
    }
}
