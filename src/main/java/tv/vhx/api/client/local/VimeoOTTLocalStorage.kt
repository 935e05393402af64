/*
 * Keeps the app's data on the device behind one object whose nested storages each wrap a DAO of
 * one of two databases. Catalogue items (videos, collections, live events, products) go into an
 * item table looked up by a kind string and id. Lists of items go into rows looked up by an owner
 * string, page and position. Each of these rows holds the item's Gson JSON and its class name, so
 * decoding rebuilds the concrete type. Play states, resume info, downloaded videos and their text
 * tracks live in the offline database and are reached through Rx types, coroutines or LiveData, as
 * each DAO gives them. Writes that span several tables or pages run in one database transaction.
 */
package tv.vhx.api.client.local

import androidx.lifecycle.LiveData
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import com.valrebex.player.ott.models.Item
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.purchased.PurchasedProduct
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.resume.LocalResumeInfo
import tv.vhx.api.models.video.ApiTextTrack
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.api.response.CategoriesPage
import tv.vhx.api.response.CollectionItemsPage

/**
 * The app's storage on the device: the catalogue cache and purchases in [VHXApplication.database],
 * downloads, play states and resume info in [VHXApplication.offlineContentDatabase].
 * Catalogue items are kept as JSON with their class, so a list keeps each item's own type.
 */
object VimeoOTTLocalStorage {

    /**
     * Kind keys for the item table. Each lookup uses both the kind and the id, so a video and a
     * collection with the same id stay apart. The collection and product keys also prefix list
     * owner strings.
     */
    private const val VIDEO = "video"
    private const val COLLECTION = "collection"
    private const val LIVE_EVENT = "live_event"
    private const val PRODUCT = "product"

    /**
     * Read through the application on each access rather than held here, so every call reaches the
     * instance the application holds at that moment.
     */
    private val database get() = VHXApplication.database
    private val offlineDatabase get() = VHXApplication.offlineContentDatabase

    /**
     * Dates are written as epoch milliseconds and read back from a long, so a Date field
     * round-trips as a plain number in the stored JSON.
     */
    private val gson = GsonBuilder()
        .registerTypeAdapter(Date::class.java, JsonSerializer<Date> { date, _, _ -> JsonPrimitive(date.time) })
        .registerTypeAdapter(Date::class.java, JsonDeserializer { json, _, _ -> Date(json.asLong) })
        .create()

    /** How many stored items a list gives back: the size of its first page. */
    private var pageSize = 50

    val offlineContent = OfflineContentStorage

    /**
     * Affects only later listItems calls: stored rows are untouched, and only how many of them
     * come back changes.
     */
    fun setPageSize(size: Int) {
        pageSize = size
    }

    /** Empties the catalogue cache, purchases, play states and resume info; downloads too if asked. */
    fun clear(deleteOfflineContent: Boolean) {
        // The catalogue tables are emptied first. Then the two offline-database clears are awaited
        // on the calling thread, so when this returns they are done, and an error from either is
        // thrown here.
        database.clearAllTables()
        PlayStateStorage.clear().blockingAwait()
        LocalResumeInfoStorage.clear().blockingAwait()
        // Downloaded videos and their text tracks are removed only when deleteOfflineContent is
        // true.
        if (deleteOfflineContent) offlineContent.deleteAll()
    }

    fun withSite(siteId: Long) = SiteStorage(siteId)

    /**
     * Stores each category under the collection kind when subscribed, then emits the same page
     * unchanged.
     */
    fun storeCategories(page: CategoriesPage): Single<CategoriesPage> =
        Single.fromCallable { store(COLLECTION, page.items); page }

    /**
     * Each item is saved under its runtime class name, not the list's declared type, so a subclass
     * decodes back as that subclass.
     */
    private fun store(kind: String, items: List<Item>) =
        database.items().save(items.map { CachedItem(kind, it.id, it.javaClass.name, gson.toJson(it)) })

    /**
     * Nothing is written until the Single is subscribed; it then emits the item it was given.
     */
    private fun <T : Item> storeAsync(kind: String, item: T): Single<T> = Single.fromCallable { store(kind, listOf(item)); item }

    @Suppress("UNCHECKED_CAST")
    private fun <T> decode(className: String, json: String): T = gson.fromJson(json, Class.forName(className)) as T

    /**
     * Asynchronous lookup whose errors come from the DAO's Single. find below is the blocking
     * counterpart and gives null when nothing is stored.
     */
    private fun <T> load(kind: String, id: Long): Single<T> = database.items().get(kind, id).map { decode<T>(it.className, it.json) }

    private fun <T> find(kind: String, id: Long): T? = database.items().find(kind, id)?.let { decode<T>(it.className, it.json) }

    /** A list's page 1 replaces the whole stored list; a later page replaces that page. */
    private fun storeList(owner: String, items: List<Item>, page: Int) = database.runInTransaction {
        with(database.items()) {
            // Example: saving page 1 of "collection:42" drops every stored page of that list, so
            // stale later pages disappear. Saving page 3 drops and rewrites only page 3. Positions
            // run 0 to n-1 within each page.
            if (page == 1) deleteList(owner) else deletePage(owner, page)
            saveListItems(items.mapIndexed { i, item -> CachedListItem(owner, page, i, item.id, item.javaClass.name, gson.toJson(item)) })
        }
    }

    /**
     * Items come back in the DAO's order, at most pageSize of them, each decoded to its own stored
     * class.
     */
    private fun listItems(owner: String): Single<List<Item>> =
        database.items().listItems(owner, pageSize).map { list -> list.map { decode<Item>(it.className, it.json) } }

    /**
     * Each video or collection call builds a new storage; the live event, play state and resume
     * info storages are shared objects.
     */
    class SiteStorage(val siteId: Long) {
        fun video(videoId: Long) = VideoStorage(videoId)
        fun video(video: Video) = VideoStorage(video)
        fun collection(collectionId: Long) = CollectionStorage(collectionId)
        fun liveEvent() = LiveEventStorage
        fun playStates() = PlayStateStorage
        fun localResumeInfo() = LocalResumeInfoStorage
    }

    class VideoStorage(private val videoId: Long) {
        /**
         * The last video read or saved through this instance; getTitle uses it to skip a database
         * read.
         */
        private var video: Video? = null

        /**
         * Seeds the cache, so getTitle needs no lookup.
         */
        constructor(video: Video) : this(video.id) {
            this.video = video
        }

        fun getVideoId(): Long = videoId

        /** Fails (EmptyResultSetException) when the video is not stored. */
        fun get(): Single<Video> = load<Video>(VIDEO, videoId).doOnSuccess { video = it }

        fun saveAsync(video: Video): Single<Video> = storeAsync(VIDEO, video).doOnSuccess { this.video = it }

        /**
         * Blocks on a database read when nothing is cached. Gives an empty string when the video
         * is neither cached nor stored.
         */
        fun getTitle(): String = (video ?: find<Video>(VIDEO, videoId))?.title.orEmpty()

        fun playState(): Single<PlayState> = offlineDatabase.playStates().playStateSingle(videoId)

        /** Keeps the stored duration when none is given; the video is completed once the timecode reaches it. */
        fun updatePlayState(timecodeInSecs: Long, durationInSecs: Long? = null): Completable = Completable.fromAction {
            val dao = offlineDatabase.playStates()
            // The given duration wins, then the stored play state's duration, then 0.
            val duration = durationInSecs ?: dao.find(videoId)?.duration ?: 0
            // Example: duration 600 and timecode 600 give completed = true, while timecode 599
            // gives false. With duration 0 the range 1..timecode never contains it, so the video
            // is never marked completed.
            val completed = duration in 1..timecodeInSecs
            // The timestamp is in whole seconds; saveIfNewer compares it to choose between stored
            // and given states.
            dao.save(listOf(PlayState(videoId, timecodeInSecs, duration, completed, System.currentTimeMillis() / 1000)))
        }
    }

    class CollectionStorage(val collectionId: Long) {
        /**
         * Owner key such as "collection:42"; products use "product:7", so the list rows of a
         * collection and a product with the same id don't mix.
         */
        private val owner = "$COLLECTION:$collectionId"

        fun get(): Single<Collection> = load(COLLECTION, collectionId)

        fun save(collection: Collection): Single<Collection> = storeAsync(COLLECTION, collection)

        /**
         * The class name is matched as well as the id, so a video and a collection sharing an id
         * in one list are told apart.
         */
        fun collectionContains(item: Item): Single<Boolean> =
            database.items().listContains(owner, item.id, item.javaClass.name)

        /**
         * Blocking. Falls back to the title when there is no analytics title, and gives an empty
         * string when the collection is not stored.
         */
        fun getAnalyticsTitle(): String = find<Collection>(COLLECTION, collectionId)?.run { analyticsTitle ?: title }.orEmpty()

        /**
         * Runs the transactional replace when subscribed, then emits the page unchanged.
         */
        fun saveItems(page: CollectionItemsPage, pageNumber: Int): Single<CollectionItemsPage> =
            Single.fromCallable { storeList(owner, page.items, pageNumber); page }

        fun items(): Single<List<Item>> = listItems(owner)
    }

    object LiveEventStorage {
        fun get(liveEventId: Long): Single<LiveEvent> = load(LIVE_EVENT, liveEventId)

        fun saveAsync(liveEvent: LiveEvent): Single<LiveEvent> = storeAsync(LIVE_EVENT, liveEvent)
    }

    class ProductStorage(private val productId: Long) {
        private val owner = "$PRODUCT:$productId"

        fun get(): Single<OTTProduct> = load(PRODUCT, productId)

        /**
         * Goes through the companion, so a PurchasedProduct is also recorded as a purchase.
         */
        fun save(product: OTTProduct): Completable = Companion.save(listOf(product))

        fun saveItems(items: List<Item>, page: Int): Completable = Completable.fromAction { storeList(owner, items, page) }

        fun items(): Single<List<Item>> = listItems(owner)

        companion object {
            /** Stores the products among the items; purchased ones are also kept as the user's purchases. */
            fun save(items: List<Item>): Completable = Completable.fromAction {
                // Both writes share one transaction, so the product cache and the purchases change
                // together or not at all. Items that are of neither type are skipped.
                database.runInTransaction {
                    store(PRODUCT, items.filterIsInstance<OTTProduct>())
                    database.purchases().save(items.filterIsInstance<PurchasedProduct>().map(Purchase::from))
                }
            }
        }
    }

    object PurchaseStorage {
        fun delete(productId: Long): Completable = database.purchases().delete(productId)

        /**
         * defer reads the clock at each subscription, so a Single kept and subscribed later still
         * compares against the current time.
         */
        fun listExpired(): Single<List<Purchase>> = Single.defer { database.purchases().listExpired(System.currentTimeMillis()) }
    }

    object PlayStateStorage {
        /** Keeps, for each video, the newer of the stored and the given play state, and returns those. */
        fun saveIfNewer(vararg playStates: PlayState): Single<List<PlayState>> = Single.fromCallable {
            val dao = offlineDatabase.playStates()
            // blockingGet waits on the subscribing thread for the stored states of all the given
            // videos, then keys them by video id.
            val stored = dao.playStatesForVideos(playStates.map { it.videoId }).blockingGet().associateBy { it.videoId }
            // A stored state wins only when its timestamp is strictly later. Example: stored 1000
            // and given 1000 keeps the given one; stored 1001 keeps the stored one.
            val newest = playStates.map { state -> stored[state.videoId]?.takeIf { it.timestamp > state.timestamp } ?: state }
            // Every winner is written back, stored ones included, and the same list is emitted.
            dao.save(newest)
            newest
        }

        fun clear(): Completable = offlineDatabase.playStates().clear()
    }

    object LocalResumeInfoStorage {
        fun save(localResumeInfo: LocalResumeInfo): Completable = offlineDatabase.resumeInfo().save(localResumeInfo)

        fun get(seriesInfoId: Long): Single<LocalResumeInfo> = offlineDatabase.resumeInfo().get(seriesInfoId)

        fun clear(): Completable = offlineDatabase.resumeInfo().clear()

        fun delete(seriesInfoId: Long): Completable = offlineDatabase.resumeInfo().delete(seriesInfoId)
    }

    object OfflineContentStorage {
        private val videos get() = offlineDatabase.offlineVideos()
        private val tracks get() = offlineDatabase.textTracks()

        fun getAll(): Single<List<OfflineVideo>> = videos.all()
        fun allAsLiveData(): LiveData<List<OfflineVideo>> = videos.allAsLiveData()
        fun allAsFlow(): Flow<List<OfflineVideo>> = videos.allAsFlow()
        fun getAsFlowable(videoId: Long): Flowable<OfflineVideo?> = videos.getAsFlowable(videoId)
        fun firstWaitingConnectionDownload(): Single<OfflineVideo?> = videos.firstWithStatus(DownloadStatus.WAITING_CONNECTION)
        fun firstQueuedDownload(): Single<OfflineVideo?> = videos.firstWithStatus(DownloadStatus.QUEUED)
        /**
         * Returns a plain count on the calling thread, not a Single.
         */
        fun countRunningDownloads(): Int = videos.countWithStatus(DownloadStatus.DOWNLOADING)
        fun get(offlineVideoId: Long): Single<OfflineVideo?> = videos.get(offlineVideoId)
        fun has(offlineVideoId: Long): Single<Boolean> = videos.has(offlineVideoId)
        fun hasCompleted(offlineVideoId: Long): Single<Boolean> = videos.hasStatus(offlineVideoId, DownloadStatus.COMPLETED)
        fun getApiTextTracks(offlineVideoId: Long): Single<List<ApiTextTrack>> = tracks.forVideo(offlineVideoId)
        fun getQueuedTextTracks(): Single<List<ApiTextTrack>> = tracks.withStatus(DownloadStatus.QUEUED)
        fun save(offlineVideo: OfflineVideo) = videos.save(offlineVideo)
        fun update(offlineVideo: OfflineVideo) = videos.update(offlineVideo)
        fun save(apiTextTrack: ApiTextTrack) = tracks.save(apiTextTrack)
        fun updateDownloadPath(id: Long, path: String) = videos.updateDownloadPath(id, path)
        suspend fun completedDownloads(): List<OfflineVideo> = videos.withStatus(DownloadStatus.COMPLETED)
        fun notCompletedDownloads(): Single<List<OfflineVideo>> = videos.notWithStatus(DownloadStatus.COMPLETED)
        suspend fun getNextDownloadOrder(): Int = videos.nextDownloadOrder()
        fun countOfflineVideos(): Single<Int> = videos.count()

        fun updateLicense(offlineVideoId: Long, licenseUrl: String?, expirationDate: Long, offlineLicenseId: ByteArray?) =
            videos.updateLicense(offlineVideoId, licenseUrl, expirationDate, offlineLicenseId)

        /**
         * Both deletes share one transaction, so either both tables are emptied or neither is.
         */
        fun deleteAll() = offlineDatabase.runInTransaction {
            tracks.deleteAll()
            videos.deleteAll()
        }

        /** A video goes with its text tracks. */
        fun delete(offlineVideo: OfflineVideo) = offlineDatabase.runInTransaction {
            // Tracks and the video are removed in one transaction, so either both go or neither
            // does.
            tracks.deleteForVideo(offlineVideo.id)
            videos.delete(offlineVideo)
        }

        /**
         * Switches to the IO dispatcher, so a coroutine on the main thread can call it. The
         * overload above runs on whatever thread calls it.
         */
        suspend fun delete(offlineVideoId: Long) = withContext(Dispatchers.IO) {
            offlineDatabase.runInTransaction {
                tracks.deleteForVideo(offlineVideoId)
                videos.delete(offlineVideoId)
            }
        }
    }
}
