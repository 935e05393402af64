// Stands in for Kaltura's download-to-go library (com.kaltura.dtg:dtglib), which no registry serves: each item's
// URL (and an HLS playlist's media files) is downloaded under files/dtg/<item id>/ on a background thread, and the items are kept in the
// SQLite file "Downloaded.db.2.6.6" (tables Items and Files) across restarts.
package com.kaltura.dtg

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Keeps one manager per process. start() opens the SQLite store, loads its items in the order they
 * were added and creates the download pool, which createItem needs. Items then call back through
 * save, addFiles, completeFile and notify to update their rows and reach the single listener and
 * each added one once. save ignores an item that has been removed or replaced.
 */
class ContentManager private constructor(context: Context) {
    private val appContext = context.applicationContext
    internal val dir = File(appContext.filesDir, "dtg")
    private val items = LinkedHashMap<String, DownloadItem>()
    private val listeners = CopyOnWriteArraySet<DownloadStateListener>()
    @Volatile
    private var listener: DownloadStateListener? = null
    private lateinit var db: SQLiteDatabase
    internal lateinit var executor: ExecutorService
    val settings = Settings()

    @Volatile
    var isStarted = false
        private set

    fun setListener(listener: DownloadStateListener?) {
        this.listener = listener
    }

    fun addDownloadStateListener(listener: DownloadStateListener) {
        listeners += listener
    }

    /** Opens the item store; downloads that a previous run left in progress come back paused. */
    fun start(onStarted: OnStartedListener) {
        synchronized(this) {
            if (!isStarted) {
                val path = appContext.getDatabasePath(DB_NAME).apply { parentFile?.mkdirs() }
                db = SQLiteDatabase.openOrCreateDatabase(path, null)
                db.execSQL("CREATE TABLE IF NOT EXISTS Items (ItemID TEXT PRIMARY KEY, ContentURL TEXT NOT NULL, State TEXT NOT NULL, EstimatedSize INTEGER NOT NULL, DownloadedSize INTEGER NOT NULL, AddedTime INTEGER NOT NULL)")
                db.execSQL("CREATE TABLE IF NOT EXISTS Files (ItemID TEXT NOT NULL, TargetFile TEXT NOT NULL, FileComplete INTEGER NOT NULL)")
                db.rawQuery("SELECT ItemID, ContentURL, State, EstimatedSize, DownloadedSize FROM Items ORDER BY AddedTime", null).use { c ->
                    while (c.moveToNext()) {
                        val state = DownloadState.valueOf(c.getString(2)).takeUnless { it == DownloadState.IN_PROGRESS } ?: DownloadState.PAUSED
                        items[c.getString(0)] = DownloadItem(this, c.getString(0), c.getString(1), state, c.getLong(3), c.getLong(4))
                    }
                }
                executor = Executors.newFixedThreadPool(settings.maxConcurrentDownloads.coerceAtLeast(1))
                isStarted = true
            }
        }
        onStarted.onStarted()
    }

    fun findItem(itemId: String): DownloadItem? = synchronized(this) { items[itemId] }

    fun createItem(itemId: String, contentURL: String?): DownloadItem = synchronized(this) {
        check(isStarted) { "ContentManager is not started" }
        require(!contentURL.isNullOrEmpty()) { "No content URL for item $itemId" }
        check(itemId !in items) { "Item $itemId already exists" }
        val item = DownloadItem(this, itemId, contentURL, DownloadState.NEW, 0, 0)
        db.insert("Items", null, ContentValues().apply {
            put("ItemID", itemId)
            put("ContentURL", contentURL)
            put("AddedTime", System.currentTimeMillis())
            putState(item)
        })
        db.insert("Files", null, ContentValues().apply {
            put("ItemID", itemId)
            put("TargetFile", item.file.path)
            put("FileComplete", 0)
        })
        item.also { items[itemId] = it }
    }

    /** Stops the item's download and deletes it with its files. */
    fun removeItem(itemId: String) {
        val item = synchronized(this) { items.remove(itemId) } ?: return
        item.remove()
        db.delete("Items", "ItemID = ?", arrayOf(itemId))
        db.delete("Files", "ItemID = ?", arrayOf(itemId))
        item.file.parentFile?.deleteRecursively()
    }

    fun startItemDownload(itemId: String) {
        findItem(itemId)?.startDownload()
    }

    /** The local file's URI. */
    fun getPlaybackURL(itemId: String): String? = findItem(itemId)?.let { Uri.fromFile(it.file).toString() }

    fun getDownloads(vararg states: DownloadState): List<DownloadItem> = synchronized(this) { items.values.filter { it.state in states } }

    internal fun save(item: DownloadItem) {
        if (findItem(item.itemId) !== item) return
        db.update("Items", ContentValues().apply { putState(item) }, "ItemID = ?", arrayOf(item.itemId))
        if (item.state == DownloadState.COMPLETED) db.update("Files", ContentValues().apply { put("FileComplete", 1) }, "ItemID = ?", arrayOf(item.itemId))
    }

    /** Records the item's further files (an HLS playlist's media), not complete yet. */
    internal fun addFiles(item: DownloadItem, files: List<File>) = synchronized(this) {
        files.forEach { f ->
            val known = db.rawQuery("SELECT 1 FROM Files WHERE ItemID = ? AND TargetFile = ?", arrayOf(item.itemId, f.path)).use { it.moveToFirst() }
            if (!known) db.insert("Files", null, ContentValues().apply {
                put("ItemID", item.itemId)
                put("TargetFile", f.path)
                put("FileComplete", if (f.exists()) 1 else 0)
            })
        }
    }

    internal fun completeFile(item: DownloadItem, file: File) = synchronized(this) {
        db.update("Files", ContentValues().apply { put("FileComplete", 1) }, "ItemID = ? AND TargetFile = ?", arrayOf(item.itemId, file.path))
    }

    private fun ContentValues.putState(item: DownloadItem) {
        put("State", item.state.name)
        put("EstimatedSize", item.estimatedSizeBytes)
        put("DownloadedSize", item.downloadedSizeBytes)
    }

    internal fun notify(event: (DownloadStateListener) -> Unit) {
        (listOfNotNull(listener) + listeners).distinct().forEach(event)
    }

    class Settings {
        var maxConcurrentDownloads = 1
    }

    fun interface OnStartedListener {
        fun onStarted()
    }

    companion object {
        private const val DB_NAME = "Downloaded.db.2.6.6"
        private var instance: ContentManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): ContentManager = instance ?: ContentManager(context).also { instance = it }
    }
}
