/*
 * Coordinates offline video downloads: it keeps a local store of offline videos and subtitles in
 * step with a download engine (ContentManager), the system DownloadManager and the current
 * network. A request goes through enqueueInternal, which moves a video to QUEUED or
 * WAITING_CONNECTION, then fetchFile, then sendToDownload, which creates the engine item. Engine
 * callbacks come back through DLManagerProvider and are written to the store as DownloadStatus
 * values. Most download work runs on one single-thread scheduler, so those steps run one at a time
 * in the order they were submitted. Subscriptions are held in one CompositeDisposable. Call order
 * matters: onCreate once, then onResume, which starts the engine that the blocking contentManager
 * getter waits for.
 */
package tv.vhx.util.download.manager

import android.app.DownloadManager
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.util.Log
import com.kaltura.dtg.ContentManager
import com.kaltura.dtg.DownloadItem
import com.kaltura.dtg.DownloadState
import com.kaltura.dtg.Utils
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.exceptions.CompositeException
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.Executors
import javax.net.ssl.SSLException
import retrofit2.HttpException
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.subtitle.OfflineSubtitle
import tv.vhx.api.models.video.subtitle.Subtitle
import tv.vhx.api.models.video.updateLicense
import tv.vhx.extension.debugLog
import tv.vhx.extension.score
import tv.vhx.util.ConnectivityHelper

object DLManager {
    /**
     * Allows to show/hide Toasts related with the downloads.
     */
    var isToastAllowed: Boolean = false

    /**
     * Opened lazily and reopened when it has been closed. It stays null when the path is unknown
     * or opening fails, so callers must handle null.
     */
    private var dtgDatabase: SQLiteDatabase? = null
        get() {
            if (field == null || field?.isOpen == false) {
                field = dtgDatabasePath?.let {
                    runCatching { SQLiteDatabase.openDatabase(it, null, SQLiteDatabase.OPEN_READWRITE) }.getOrNull()
                }
            }
            return field
        }

    /**
     * Path of the engine's own database file. segmentProgress reads its Files table directly.
     */
    private val dtgDatabasePath: String? by lazy {
        VHXApplication.context.getDatabasePath("Downloaded.db.2.6.6")?.absolutePath
    }

    /**
     * A single thread, so work scheduled on downloadScheduler, and clearDownloads, which uses the
     * executor directly, never overlap and run in submission order.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()
    private val downloadScheduler = Schedulers.from(ioExecutor)

    private val compositeDisposable = CompositeDisposable()

    /**
     * Guards onCreate so that it can run only once.
     */
    private var started = false

    internal val downloadNotificationManager = DownloadNotificationManager()

    val DOWNLOAD_DIRECTORY: String
        get() = Environment.DIRECTORY_DOWNLOADS
    val TEMP_DOWNLOAD_DIRECTORY: String
        get() = Environment.DIRECTORY_MOVIES

    /**
     * Each read creates the directory if it is missing. The value is null when external storage is
     * unavailable.
     */
    internal val tempDownloadDir: File?
        get() = VHXApplication.context.getExternalFilesDir(TEMP_DOWNLOAD_DIRECTORY)?.apply { mkdirs() }

    val downloadDir: File?
        get() = VHXApplication.context.getExternalFilesDir(DOWNLOAD_DIRECTORY)?.apply { mkdirs() }

    /**
     * Under the Wi-Fi-only preference a connection counts only if it is Wi-Fi or unmetered;
     * otherwise any network access counts. Every path that starts a download checks this first.
     */
    internal val hasAllowedConnection: Boolean
        get() {
            return if (VHXApplication.preferences.isToSyncOverWifiOnly()) {
                ConnectivityHelper.isWifiOrNetworkNotMetered()
            } else {
                ConnectivityHelper.hasNetworkAccess
            }
        }

    /**
     * This [PublishSubject] allows to manage the late, async start of the [ContentManager].
     */
    internal val contentManagerStartedPublisher = PublishSubject.create<ContentManager>()

    /**
     * observeForever must be called on the main thread and is never removed, so the first use of
     * this object has to happen on the main thread, and the observer stays for the life of the
     * process. Each change in connection type may start the next queued download.
     */
    init {
        ConnectivityHelper.init()
        ConnectivityHelper.connectionTypeLiveData.observeForever { connectionType ->
            // notify of any network change
            debugLog("DLManager", "ConnectionType change: " + connectionType?.toString())
            notifyConnectionOrSettingsChanged()
        }
    }

    /**
     * Returns the started instance right away; otherwise it blocks the calling thread until the
     * next start notification. A PublishSubject does not replay, so the started state is checked
     * again once the wait has begun. Never read this on the main thread before startup.
     */
    internal val contentManager: ContentManager
        get() = ContentManager.getInstance(VHXApplication.context).takeIf { it.isStarted }
                ?: contentManagerStartedPublisher.mergeWith(
                        Observable.fromCallable { ContentManager.getInstance(VHXApplication.context) }
                                .filter { it.isStarted }
                ).blockingFirst()

    /**
     * Does nothing if the engine has already started. Otherwise the state listener is attached
     * before start, so no engine event is missed. When start finishes, the engine is pushed to
     * contentManagerStartedPublisher, which unblocks any thread waiting in the contentManager
     * getter.
     */
    private fun initContentManager() {
        val contentManager = ContentManager.getInstance(VHXApplication.context)
        if (!contentManager.isStarted) {
            val onStarted = ContentManager.OnStartedListener {
                contentManagerStartedPublisher.onNext(contentManager)
            }
            Single.fromCallable {
                contentManager.setListener(VimeoDownloadStateListener(DLManagerProvider())) // Needed to handle DTG
                contentManager.start(onStarted) // Mandatory to download
            }.subscribeOn(Schedulers.io())
                    .subscribeBy(
                            onError = { handleExceptions(it) }
                    )
                    .addTo(compositeDisposable)
        }
    }

    /**
     * A second call throws InvalidStateException. The engine is not started here, so if a queued
     * video is found, fetchFileAndDownload waits on the download thread until onResume has started
     * the engine.
     */
    @Synchronized
    fun onCreate() {
        if (!started) {
            prepareNextVideoToDownload()
            started = true
        } else {
            throw Exceptions.InvalidStateException("The DLManager is already started")
        }
    }

    /**
     * clear disposes every held subscription but leaves the container usable, so later calls can
     * still add new work.
     */
    @Synchronized
    fun onTerminate() {
        compositeDisposable.clear()
    }

    /**
     * Starts the engine if needed, picks up the next pending download and renews licenses of
     * completed downloads. Errors from the license renewal are ignored.
     */
    @Synchronized
    fun onResume() {
        initContentManager()
        prepareNextVideoToDownload()
        updateLicenses(VHXApplication.context).subscribeBy(
                onComplete = {
                    // Nothing to do
                },
                onError = {
                    // Nothing to do
                }
        ).addTo(compositeDisposable)
    }

    /**
     * Throws AuthenticationException at once when the user is logged out. Otherwise the work is
     * asynchronous and any failure goes to handleExceptions.
     */
    fun enqueue(videoId: Long) {
        if (VHXApplication.preferences.isLoggedIn) {
            enqueueInternal(videoId).subscribeBy(
                    onError = ::handleExceptions
            ).addTo(compositeDisposable)
        } else {
            throw Exceptions.AuthenticationException()
        }
    }

    /**
     * Returns null when the list is null and Unit otherwise. Each subtitle is stored and
     * downloaded separately.
     */
    fun enqueue(subtitles: List<Subtitle>?): Unit? = subtitles?.forEach { subtitle ->
        downloadSubtitles(subtitle).subscribeBy(onError = ::handleExceptions).addTo(compositeDisposable)
    }

    /**
     * Picks the first QUEUED video among unfinished downloads. first throws when none is QUEUED,
     * and onErrorReturn then takes the first WAITING_CONNECTION video and marks it QUEUED. If
     * neither exists, the error reaches the empty onError. An empty list or a disallowed
     * connection ends the chain without a download.
     */
    internal fun prepareNextVideoToDownload() {
        Single.fromCallable {
            offlineContentApi.notCompletedDownloads().blockingGet()
        }.filter { it.isNotEmpty() }
                .map { videos -> videos.first { it.downloadStatus == DownloadStatus.QUEUED } }
                .onErrorReturn {
                    // No queued video left, resume the first one waiting for a connection
                    offlineContentApi.notCompletedDownloads().blockingGet()
                            .first { it.downloadStatus == DownloadStatus.WAITING_CONNECTION }
                            .also { it.setStatus(DownloadStatus.QUEUED, contentId = it.id) }
                }
                .filter { hasAllowedConnection }
                .subscribeOn(downloadScheduler)
                .subscribeBy(
                        onError = {
                            // Nothing to download
                        },
                        onSuccess = { offlineVideo -> fetchFileAndDownload(offlineVideo) }
                )
                .addTo(compositeDisposable)
    }

    /**
     * Reads the video from the local store. If it is not found, the video is fetched from the
     * product API and stored. If storing fails, the stored copy is read back instead. The Single
     * does nothing until a caller subscribes.
     */
    internal fun enqueueInternal(videoId: Long): Single<OfflineVideo> =
            offlineContentApi.get(videoId)
                    .onErrorResumeNext {
                        when (it) {
                            is Exceptions.VideoNotFoundException -> {
                                Single.create<OfflineVideo> { emitter ->
                                    productApiClient.video(videoId).get(true).subscribeBy(
                                            onSuccess = { video ->
                                                offlineContentApi.put(video)
                                                        .onErrorResumeNext { _ ->
                                                            offlineContentApi.get(videoId)
                                                        }
                                                        .subscribe(emitter::onSuccess, emitter::onError)
                                            },
                                            onError = emitter::onError
                                    )
                                }
                            }
                            else -> Single.error(it)
                        }

                    }.doOnSuccess { offlineVideo ->
                        if (offlineVideo.isDownloadable()) {
                            // Only two statuses cause action; videos that are already downloading,
                            // done, paused and so on are left alone. Example: NOT_STARTED with
                            // Wi-Fi-only set on a metered network gives WAITING_CONNECTION, and
                            // prepareNextVideoToDownload resumes it after a network change.
                            when (offlineVideo.downloadStatus) {
                                DownloadStatus.QUEUED -> {
                                    if (hasAllowedConnection) {
                                        sendToDownload(offlineVideo).subscribe()
                                    }
                                }
                                DownloadStatus.NOT_STARTED -> {
                                    if (hasAllowedConnection) {
                                        Completable.fromAction {
                                            debugLog("DLManager", "[setStatus] " + offlineVideo.id + " --- " + DownloadStatus.QUEUED.name)
                                            offlineVideo.setStatus(DownloadStatus.QUEUED, contentId = offlineVideo.id)
                                            fetchFileAndDownload(offlineVideo)
                                        }.subscribeOn(downloadScheduler)
                                                .subscribe()
                                    } else offlineVideo.setStatus(
                                            DownloadStatus.WAITING_CONNECTION,
                                            contentId = offlineVideo.id
                                    ) //stage for later
                                }
                                else -> {
                                }
                            }
                        }
                    }.subscribeOn(Schedulers.io())

    /**
     * A mismatch is reported as AssertionError, which handleExceptions ignores silently. This lets
     * a chain stop quietly when the status changed in the meantime.
     */
    internal fun assertVideoStatus(videoId: Long, status: DownloadStatus): Completable {
        return offlineContentApi.get(videoId).flatMapCompletable {
            if (it.downloadStatus == status) Completable.complete() else Completable.error(AssertionError())
        }
    }

    /**
     * An engine item that already exists is simply restarted. Otherwise the file reference is
     * refreshed first and then the download is set up. Errors here are only logged, because
     * fetchFile has already passed them to handleExceptions.
     */
    internal fun fetchFileAndDownload(offlineVideo: OfflineVideo) {
        contentManager.findItem(offlineVideo.id.toString())?.startDownload() ?: run {
            fetchFile(offlineVideo).andThen(sendToDownload(offlineVideo)).subscribeBy(
                    onError = { t ->
                        debugLog("DLManager", "[fetchFileAndDownload] ${offlineVideo.id} --- $t")
                    }
            ).addTo(compositeDisposable)
        }
    }

    /**
     * Prefers the file reference the server returns now and falls back to the stored one. The
     * store is written only when the two differ.
     */
    private fun fetchFile(offlineVideo: OfflineVideo): Completable {
        return productApiClient.video(offlineVideo.id).get(true)
                .map { if (it.file != null) it.file!!.file!! else offlineVideo.file!! }
                .flatMapCompletable {
                    if (it != offlineVideo.file) {
                        offlineContentApi.updateVideoFile(offlineVideo.id, it)
                    } else Completable.complete()
                }
                .doOnError { handleExceptions(offlineVideo.id, it) }
                .subscribeOn(downloadScheduler)
    }

    /**
     * The order is connection check, then a check that the video is still QUEUED, then engine item
     * creation. A video stopped or cancelled while it waited on the download thread therefore ends
     * silently at the assertion.
     */
    private fun sendToDownload(offlineVideo: OfflineVideo): Completable =
            checkIfCanSendDownload().andThen(assertVideoStatus(offlineVideo.id, DownloadStatus.QUEUED))
                    .andThen(sendToDownloadToGo(offlineVideo)).subscribeOn(downloadScheduler)

    /**
     * When the check fails, the lambda logs an IllegalStateException and then throws through
     * error, so the Completable fails with that message.
     */
    private fun checkIfCanSendDownload(): Completable = Completable.fromAction {
        check(hasAllowedConnection) {
            val message = "Internal error: this shouldn't have happened, as is also checked before the call to this method..."
            AnalyticsClient.logException(IllegalStateException(message))
            error(message)
        }
    }

    /**
     * Reuses the engine item if it exists; otherwise it creates one from the stored file
     * reference. Any exception goes to handleExceptions with the video id instead of failing the
     * Completable, so sendToDownload still completes.
     */
    private fun sendToDownloadToGo(offlineVideo: OfflineVideo): Completable = Completable.fromAction {
        try {
            val item = contentManager.findItem(offlineVideo.id.toString())
                    ?: contentManager.createItem(offlineVideo.id.toString(), offlineContentApi.get(offlineVideo.id).blockingGet().file)
            item.loadMetadata()
        } catch (ex: Exception) {
            handleExceptions(offlineVideo.id, ex)
        }
    }

    /**
     * Subtitles are fetched only for videos whose status is COMPLETED. Any other status raises
     * AssertionError, which ends the chain quietly. A completed video with no subtitles completes
     * at once.
     */
    internal fun downloadSubtitles(videoId: Long) {
        offlineContentApi.get(videoId).subscribeOn(Schedulers.io())
                .flatMap { video ->
                    if (video.getDownloadStatus() == DownloadStatus.COMPLETED) {
                        return@flatMap Single.just(video.getSubtitles() ?: emptyList())
                    } else {
                        return@flatMap Single.error<List<Subtitle>>(AssertionError())
                    }
                }
                .toObservable()
                .flatMapIterable { list -> list.asIterable() }
                .flatMapCompletable { downloadSubtitles(it) }
                .subscribeBy(
                        onError = {
                            // Nothing to do, see assert.
                        },
                        onComplete = {
                            // Nothing to do here, everything will be managed asynchronously.
                        }
                ).addTo(compositeDisposable)
    }

    /**
     * Saves the [Subtitle] to local storage. Will be fetched when the status of
     * the associated VideoID is downloaded.
     */
    internal fun downloadSubtitles(subtitle: Subtitle): Completable {
        // Creates a temp subtitle for DB storage, or grabs the existing version.
        return downloadSubtitles(OfflineSubtitle.fromSubtitle(subtitle)).subscribeOn(Schedulers.io())
    }

    /**
     * Saves the [OfflineSubtitle] to local storage. Will be fetched when the status of
     * the associated VideoID is downloaded.
     */
    internal fun downloadSubtitles(offlineSubtitle: OfflineSubtitle): Completable = Completable.fromAction {
        // A successful lookup means the subtitle is already stored, so nothing is done. On lookup
        // failure the record is stored first, and then, for http or https URLs only, the file is
        // handed to the system DownloadManager. The record is stored again with the download id
        // and QUEUED. An unparseable URL is logged and leaves only the first record. The
        // Completable does not wait for the file itself.
        offlineContentApi.getSubtitle(offlineSubtitle.getId()).subscribeBy(
                onSuccess = {
                    // Already stored
                }, onError = {
            offlineContentApi.putSubtitle(offlineSubtitle)
            var uri: Uri? = null
            try {
                uri = Uri.parse(offlineSubtitle.getUrl())
            } catch (e: Exception) {
                AnalyticsClient.logException(e)
            } finally {
                if (uri?.scheme?.contains("http") == true) {
                    // Enqueue download
                    val request = DownloadManager.Request(Uri.parse(offlineSubtitle.getUrl()))
                            .setTitle(offlineSubtitle.getId())
                            .setDescription(offlineSubtitle.getId())
                            .setDestinationInExternalFilesDir(VHXApplication.context, DOWNLOAD_DIRECTORY, offlineSubtitle.getId())
                            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN) // So no Notification is displayed
                    val downloadId = (VHXApplication.context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)

                    // Update the queue with enqueued item's ID
                    offlineSubtitle.setDownloadId(downloadId)
                    offlineSubtitle.setStatus(DownloadStatus.QUEUED)
                    offlineContentApi.putSubtitle(offlineSubtitle)
                }
            }
        })
    }

    /**
     * Toasts appear only while isToastAllowed is true.
     */
    private fun toast(messageRes: Int) {
        if (isToastAllowed) {
            VHXApplication.showToast(messageRes)
        }
    }

    /**
     * The engine item is always removed if it exists. A path without "dtg" is treated as a
     * download made outside the engine: that file is deleted and its system download entry is
     * removed by downloadId. A null path skips both.
     */
    fun removeDownloadFiles(offlineVideo: OfflineVideo) {
        contentManager.findItem(offlineVideo.id.toString())?.let { contentManager.removeItem(it.itemId) }

        offlineVideo.path?.takeUnless { it.contains("dtg") }?.let {
            File(it).delete()

            (VHXApplication.context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager)
                    ?.remove(offlineVideo.downloadId)
        }
    }

    /**
     * Feeds each subtitle the store lists as queued back into downloadSubtitles(OfflineSubtitle).
     * Errors and completion are both ignored.
     */
    internal fun retrySubtitlesDownload() {
        offlineContentApi.queuedSubtitles
                .subscribeOn(Schedulers.io())
                .flatMap { subtitles ->
                    return@flatMap Single.just(subtitles)
                }
                .toObservable()
                .flatMapIterable { list -> list.asIterable() }
                .flatMapCompletable { downloadSubtitles(it) }
                .subscribeBy(
                        onError = {
                            // Nothing to do, see assert.
                        },
                        onComplete = {
                            // Nothing to do here, everything will be managed asynchronously.
                        }
                ).addTo(compositeDisposable)
    }

    /**
     * Cancel a run download.
     */
    internal fun asyncStop(videoId: Long, notifyStop: Boolean = true): Completable =
            offlineContentApi.get(videoId).subscribeOn(downloadScheduler).flatMapCompletable {
                // Marks the video STOPPED in the store before removing its engine item.
                Completable.fromAction {
                    Log.d("DLManager", "[stop] " + videoId + " --- " + DownloadStatus.STOPPED.name)

                    it.setStatus(
                            DownloadStatus.STOPPED,
                            reason = 1,
                            contentId = videoId
                    )
                    contentManager.removeItem(videoId.toString())
                }.doOnComplete {
                    // reDownload passes false here, so a restart neither cancels the notification
                    // nor shows the cancel toast.
                    if (notifyStop) {
                        downloadNotificationManager.cancelNotification(it.id.toString())
                        toast(R.string.library_offline_download_download_canceled_error)
                    }
                }.doOnError(::handleExceptions)
            }

    /**
     * Fire-and-forget form of asyncStop. Failures reach handleExceptions both through asyncStop's
     * doOnError and through this subscriber.
     */
    fun stop(videoId: Long) {
        asyncStop(videoId).subscribeBy(onError = ::handleExceptions).addTo(compositeDisposable)
    }

    /**
     * DownloadState Changes
     */
    fun pause(videoId: Long) {
        // Acts as a toggle driven by the engine state. A missing item or an unknown state ends in
        // stop.
        val item = contentManager.findItem(videoId.toString())
        item?.state?.let { downloadState ->
            when (downloadState) {
                // An item that has not begun transferring is stopped, not paused.
                DownloadState.NEW,
                DownloadState.INFO_LOADED -> stop(videoId)
                // A paused or failed item is resumed when the connection is allowed; otherwise it
                // is staged as WAITING_CONNECTION, and prepareNextVideoToDownload picks it up
                // later.
                DownloadState.PAUSED,
                DownloadState.FAILED -> Completable.fromAction {
                    Log.d("DLManager", "[pause] $videoId --- ${DownloadState.PAUSED.name}")
                    if (hasAllowedConnection) {
                        contentManager.startItemDownload(videoId.toString())
                    } else {
                        //Move status
                        Log.d("DLManager", "[setStatus] $videoId --- ${DownloadStatus.WAITING_CONNECTION.name}")
                        offlineContentApi.get(videoId).blockingGet()?.setStatus(
                                DownloadStatus.WAITING_CONNECTION,
                                contentId = videoId
                        )
                    }
                }.subscribeOn(downloadScheduler).run {
                    subscribeBy(onError = {
                        // Nothing to do
                    }).addTo(compositeDisposable)
                }
                DownloadState.IN_PROGRESS -> item?.pauseDownload()
                // A completed item cannot be paused. Its stored status is brought back in line
                // with the engine, and the attempt is logged.
                DownloadState.COMPLETED -> {
                    updateDownloadState(videoId)
                    AnalyticsClient.logException(IllegalStateException("App is trying to pause a complete video"))
                }
                else -> {}
            }
        } ?: run {
            stop(videoId) // not valid state, just cancel.
        }
    }

    fun segmentProgress(videoId: Long): Int? {
        // Percentage of the item's files that the engine has marked complete. For example, 8 rows
        // with 2 complete gives 2*100/8 = 25. It returns null with no database, no rows or a query
        // error.
        dtgDatabase?.let { dtgDatabase ->

            try {
                val total = DatabaseUtils.queryNumEntries(
                        dtgDatabase,
                        "Files",
                        "ItemID==$videoId"
                )
                val current = DatabaseUtils.queryNumEntries(
                        dtgDatabase,
                        "Files",
                        "ItemID==$videoId AND FileComplete==1"
                )
                return total.takeIf { it > 0 }?.let { ((current * 100) / total).toInt() }
            } catch (e: Exception) {
                return null
            }
        } ?: return null
    }

    private fun handleExceptions(throwable: Throwable) {
        handleExceptions(null, throwable)
    }

    /**
     * Logs the error and then reacts by type. A status change or follow-up action happens only
     * when a video id is given, while toasts do not depend on it. Most paths end in the final
     * analytics log.
     */
    internal fun handleExceptions(videoId: Long?, throwable: Throwable) {

        // For a CompositeException, the message lists every inner exception instead of only the
        // wrapper.
        val errorMessage = throwable.let {
            if (it is CompositeException) {
                it.exceptions.toString()
            } else {
                it.toString()
            }
        }
        debugLog("DLManager", "[ERROR] $errorMessage")

        // Does nothing when the id is null. It blocks on the store read, so it runs on the
        // caller's thread.
        fun setStatus(videoId: Long?, downloadStatus: DownloadStatus) {
            videoId?.let {
                Log.d("DLManager", "[setStatus] $videoId --- ${downloadStatus.name}")
                offlineContentApi.get(it).blockingGet()?.setStatus(downloadStatus, contentId = it)
            }
        }

        when (throwable) {
            is AssertionError -> return
            is Exceptions.FileNotFoundException -> toast(R.string.library_offline_download_generic_message_error)
            is HttpException -> {
                // Any other HTTP code skips both branches and is only logged at the end.
                when (throwable.code()) {
                    // 403 stops the download but keeps its record.
                    403 -> {
                        videoId?.let { stop(it) } //Probably token expired
                        toast(R.string.general_renew_message_text_sign_in_only)
                    }
                    // 404 deletes the video record as well, through cancelSync.
                    404 -> {
                        videoId?.let { cancelSync(it) } //Content not available
                        toast(R.string.library_offline_download_generic_message_error)
                    }
                }
            }
            is UnknownHostException -> setStatus(videoId, DownloadStatus.WAITING_CONNECTION)
            is SSLException -> {
                // Only an SSL message containing "connection abort" is treated as a lost
                // connection. Any other SSL error marks the video FAILED and is logged here as
                // well as at the end.
                throwable.message?.takeIf { it.contains("connection abort") }?.let {
                    setStatus(videoId, DownloadStatus.WAITING_CONNECTION)
                } ?: run {
                    setStatus(videoId, DownloadStatus.FAILED)
                    AnalyticsClient.logException(throwable)
                }
            }
            is Utils.LowDiskSpaceException -> {
                // Low storage cancels every unfinished download, not only the one that failed, and
                // removes their records through cancel.
                videoId?.let { downloadNotificationManager.cancelNotification(it.toString()) }
                toast(R.string.library_offline_download_no_space_message_error)
                downloadNotificationManager.lowStorageNotification()
                offlineContentApi.notCompletedDownloads()
                        .subscribeOn(downloadScheduler)
                        .subscribeBy(
                                onError = { error ->
                                    AnalyticsClient.logException(error)
                                },
                                onSuccess = { videos ->
                                    videos.forEach { video ->
                                        cancel(video.getId())
                                                .subscribeOn(downloadScheduler)
                                                .subscribeBy(
                                                        onComplete = {
                                                            debugLog(
                                                                    "DLManager",
                                                                    "(LowDiskSpaceException) Canceled video id: ${video.getId()}"
                                                            )
                                                        },
                                                        onError = { error ->
                                                            AnalyticsClient.logException(error)
                                                        }
                                                ).addTo(compositeDisposable)
                                    }
                                }
                        ).addTo(compositeDisposable)
            }
            else -> {
                // With a known video that has a content URL, a reachability probe runs and both of
                // its outcomes log the exception. The return skips the shared log below, so it is
                // reported once. Otherwise it falls through to the final log.
                videoId?.let {
                    // The return@let skips the probe and falls through to the final log when the
                    // engine has no item or the item has no content URL.
                    val errorContent = contentManager.findItem(it.toString())?.contentURL ?: return@let

                    // Checks whether the content of the failed download is reachable
                    Single.just(URL(errorContent))
                            .subscribeOn(Schedulers.io())
                            .map { url -> url.openConnection().apply { connect(); (this as? HttpURLConnection)?.disconnect() } }
                            .subscribeBy(
                                    onError = { t ->
                                        debugLog("DLManager", "[ERROR] Content of $it unreachable: $t")
                                        AnalyticsClient.logException(throwable)
                                    },
                                    onSuccess = { _ ->
                                        AnalyticsClient.logException(throwable)
                                    }
                            )
                    return
                }
            }
        }
        AnalyticsClient.logException(throwable)
    }

    /**
     * Maps the engine state to the first DownloadStatus whose downloadState equals it. If no
     * status matches, the stored status is left unchanged.
     */
    private fun updateDownloadState(itemId: Long): Disposable =
            offlineContentApi.get(itemId).subscribeOn(Schedulers.io())
                    .subscribeBy(
                            onError = {
                                // Nothing to do
                            },
                            onSuccess = { offlineVideo ->
                                contentManager.findItem(itemId.toString())?.state?.let { downloadState ->
                                    DownloadStatus.values().firstOrNull { it.downloadState == downloadState }
                                            ?.let { offlineVideo.setStatus(it, contentId = itemId) }
                                }
                            }
                    ).addTo(compositeDisposable)

    /**
     * Stops the download and enqueues it again.
     */
    fun reDownload(videoId: Long) {
        // enqueueInternal starts only NOT_STARTED or QUEUED videos, so the stopped one is set back to NOT_STARTED.
        asyncStop(videoId, false).andThen(Completable.fromAction {
            // Blocks on the store read inside the chain, after asyncStop has finished.
            offlineContentApi.get(videoId).blockingGet().setStatus(DownloadStatus.NOT_STARTED, contentId = videoId)
        }).andThen(enqueueInternal(videoId))
                .subscribeBy(
                        onError = ::handleExceptions
                ).addTo(compositeDisposable)
    }

    /**
     * The callbacks are optional. startAction runs on subscribe. endAction runs when the cancel
     * finishes, whether it succeeds or fails. errorAction runs after endAction, on failure only.
     */
    fun cancelSync(
            videoId: Long,
            startAction: (() -> Unit)? = null,
            endAction: (() -> Unit)? = null,
            errorAction: (() -> Unit)? = null
    ) {
        cancel(videoId).doOnSubscribe {
            startAction?.invoke()
        }.doOnTerminate {
            endAction?.invoke()
        }.doOnError {
            errorAction?.invoke()
        }.subscribeBy(onError = ::handleExceptions).addTo(compositeDisposable)
    }

    /**
     * Stops the download with notification and toast, resets the status to NOT_STARTED, and then
     * deletes the video record.
     */
    fun cancel(videoId: Long): Completable = asyncStop(videoId)
            .andThen(Completable.fromCallable {
                Log.d("DLManager", "[delete] $videoId --- ${DownloadStatus.NOT_STARTED.name}")
                offlineContentApi.get(videoId).blockingGet()
                        .setStatus(
                                DownloadStatus.NOT_STARTED,
                                contentId = videoId
                        )
                offlineContentApi.deleteVideo(videoId)
            })
            .subscribeOn(Schedulers.io())

    /**
     * Runs on the same single thread as the download scheduler, so it waits behind download work
     * that is already queued. It deletes the files first, while the records that hold their paths
     * still exist, and then removes both tables.
     */
    fun clearDownloads() {
        ioExecutor.execute {
            // Remove the downloaded files of every video.
            offlineContentApi.allVideos.blockingGet().forEach { removeDownloadFiles(it) }

            // Delete videos from DB.
            offlineContentApi.deleteVideos()

            // Delete subtitles from DB.
            offlineContentApi.deleteSubtitles()
        }
    }

    /**
     * Renews the license of every completed download and emits each updated video. Nothing runs
     * until a caller subscribes.
     */
    fun updateLicenses(context: Context): Observable<OfflineVideo> {
        return offlineContentApi.completedDownloads().toObservable()
                .flatMapIterable { list -> list.asIterable() }
                .flatMapSingle { video -> video.updateLicense(context) }
                .subscribeOn(Schedulers.io())
    }

    /**
     * Called on every connection-type change. Without an allowed connection it does nothing, and
     * waiting videos stay as they are.
     */
    fun notifyConnectionOrSettingsChanged() {
        if (hasAllowedConnection) {
            prepareNextVideoToDownload()
        }
    }

    /**
     * Receives engine events through VimeoDownloadStateListener and turns them into store updates,
     * license renewal and error handling.
     */
    internal class DLManagerProvider : VimeoDownloadStateListener.Provider {
        /**
         * The license is renewed when a download starts. Failures are ignored.
         */
        override fun onDownloadStarted(videoId: Long) {
            offlineContentApi.get(videoId).subscribeOn(Schedulers.io())
                    .flatMap { offlineVideo -> offlineVideo.updateLicense(VHXApplication.context) }
                    .subscribeBy(
                            onError = {
                                // Nothing to do...
                            }
                    ).addTo(compositeDisposable)
        }

        override fun onDownloadUpdated(videoId: Long) {
            // Update status in db
            updateDownloadState(videoId)
        }

        /**
         * Events with no throwable are ignored.
         */
        override fun onDownloadError(videoId: Long?, throwable: Throwable?) {
            throwable?.let {
                handleExceptions(videoId, it)
            }
        }

        /**
         * Picks the track with the highest score against the minimum bitrate of the chosen
         * download quality. It returns null for an empty list.
         */
        override fun getDownloadTrack(trackList: List<DownloadItem.Track>): DownloadItem.Track? {
            return trackList.maxBy { t -> t.score(VHXApplication.preferences.getDownloadQuality().minBitrate) }
        }
    }

    /**
     * The video's download state as the options sheet reads it: -1 none, 0 queued, 1 paused,
     * 2 downloading, 3 completed, 4 failed or stopped. Blocks on the store: call it off the main thread.
     */
    fun getDownloadState(videoId: Long): Int = when (offlineContentApi.get(videoId).onErrorReturnItem(OfflineVideo()).blockingGet().downloadStatus) {
        DownloadStatus.QUEUED, DownloadStatus.WAITING_CONNECTION -> 0
        DownloadStatus.PAUSED -> 1
        DownloadStatus.DOWNLOADING -> 2
        DownloadStatus.COMPLETED -> 3
        DownloadStatus.FAILED, DownloadStatus.STOPPED -> 4
        DownloadStatus.NOT_STARTED -> -1
    }

    /** Download requirements not met now: 1 a network, 2 an unmetered one under the Wi-Fi-only setting. */
    fun getNotMetRequirements(): Int = when {
        !ConnectivityHelper.hasNetworkAccess -> 1
        !hasAllowedConnection -> 2
        else -> 0
    }

    /**
     * Reading contentManager first blocks the calling thread until the engine has started. Videos
     * whose path contains no "dtg" have their files removed and are then cancelled and deleted.
     * Videos with a null path are kept.
     */
    fun newDownloaderMigration() {
        this.contentManager

        offlineContentApi.allVideos
                .flatMapCompletable { offlineContentList ->
                    // Downloads made outside the DTG can't be handled anymore.
                    Completable.merge(offlineContentList
                            .filter { it.path?.contains("dtg") == false }
                            .map { offlineVideo ->
                                Completable.fromAction { removeDownloadFiles(offlineVideo) }
                                        .andThen(cancel(offlineVideo.id))
                            })
                }
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                        onError = {
                            handleExceptions(it)
                        },
                        onComplete = {
                            // Nothing special...
                        }
                ).addTo(compositeDisposable)
    }
}
