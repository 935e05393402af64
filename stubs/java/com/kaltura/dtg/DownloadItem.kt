// Stands in for Kaltura's download-to-go item (com.kaltura.dtg:dtglib, not served): one media file downloaded
// over HTTP, resumed with a Range request after a pause.
package com.kaltura.dtg

import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Each item downloads on the manager's pool. startDownload marks it in progress and queues
 * download(), which runs transfer() to fetch or resume the file and, for an HLS playlist,
 * transferSegments(), then sets COMPLETED, PAUSED or FAILED, saves and notifies. While a transfer
 * runs, pauseDownload only raises a flag, so the pause is reported once the loop sees it. A
 * removed item's folder is deleted when its download ends.
 */
class DownloadItem internal constructor(
    private val manager: ContentManager,
    val itemId: String,
    val contentURL: String,
    state: DownloadState,
    estimatedSizeBytes: Long,
    downloadedSizeBytes: Long,
) {
    @Volatile
    var state = state
        private set

    /** The file's size once known (from metadata or the download's response), else 0. */
    @Volatile
    var estimatedSizeBytes = estimatedSizeBytes
        private set

    @Volatile
    var downloadedSizeBytes = downloadedSizeBytes
        private set

    internal val file = File(File(manager.dir, itemId), fileName(contentURL))
    @Volatile
    private var paused = false
    @Volatile
    private var removed = false
    private var running = false

    /** Asks the server for the file's size (HEAD), then reports the item's one track and its metadata. */
    fun loadMetadata() {
        thread(isDaemon = true, name = "dtg-metadata-$itemId") {
            try {
                val connection = URL(contentURL).openConnection() as HttpURLConnection
                connection.requestMethod = "HEAD"
                val code = connection.responseCode
                connection.disconnect()
                if (code !in 200..299) throw IOException("HTTP $code for $contentURL")
                connection.contentLengthLong.takeIf { it >= 0 }?.let { estimatedSizeBytes = it }
                synchronized(this) { if (state == DownloadState.NEW) state = DownloadState.INFO_LOADED }
                manager.save(this)
                manager.notify { it.onTracksAvailable(this, listOf(Track(0, 0, 0))) }
                manager.notify { it.onDownloadMetadata(this, null) }
            } catch (e: Exception) {
                manager.notify { it.onDownloadMetadata(this, e) }
            }
        }
    }

    fun startDownload() {
        synchronized(this) {
            if (state == DownloadState.IN_PROGRESS) paused = false
            if (removed || state == DownloadState.IN_PROGRESS || state == DownloadState.COMPLETED) return
            paused = false
            state = DownloadState.IN_PROGRESS
        }
        manager.save(this)
        manager.executor.execute(::download)
    }

    fun pauseDownload() {
        synchronized(this) {
            if (state != DownloadState.IN_PROGRESS) return
            paused = true
            if (running) return // the download stops at its next chunk and reports the pause
            state = DownloadState.PAUSED
        }
        manager.save(this)
        manager.notify { it.onDownloadPause(this) }
    }

    internal fun remove() {
        removed = true
        paused = true
    }

    private fun download() {
        synchronized(this) {
            if (paused || removed) return
            running = true
        }
        manager.notify { it.onDownloadStart(this) }
        var error: Exception? = null
        val complete = try {
            transfer() && transferSegments()
        } catch (e: Exception) {
            error = e
            false
        }
        synchronized(this) {
            running = false
            if (removed) {
                file.parentFile?.deleteRecursively()
                return
            }
            if (complete) estimatedSizeBytes = downloadedSizeBytes
            state = if (error != null) DownloadState.FAILED else if (complete) DownloadState.COMPLETED else DownloadState.PAUSED
        }
        manager.save(this)
        manager.notify {
            when {
                error != null -> it.onDownloadFailure(this, error)
                complete -> it.onDownloadComplete(this)
                else -> it.onDownloadPause(this)
            }
        }
    }

    /** True once the whole file is on disk, false when paused first. */
    private fun transfer(): Boolean {
        val dir = file.parentFile!!.apply { mkdirs() }
        var done = if (file.exists()) file.length() else 0L
        val connection = URL(contentURL).openConnection() as HttpURLConnection
        try {
            if (done > 0) connection.setRequestProperty("Range", "bytes=$done-")
            val code = connection.responseCode
            if (code == 416 && done > 0) return true
            if (code !in 200..299) throw IOException("HTTP $code for $contentURL")
            if (code != 206) done = 0
            val remaining = connection.contentLengthLong
            if (remaining >= 0) estimatedSizeBytes = done + remaining
            if (remaining > dir.usableSpace) throw Utils.LowDiskSpaceException(remaining)
            downloadedSizeBytes = done
            var reported = System.currentTimeMillis()
            FileOutputStream(file, done > 0).use { out ->
                connection.inputStream.use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (!paused) {
                        val n = input.read(buffer)
                        if (n < 0) return true
                        out.write(buffer, 0, n)
                        done += n
                        downloadedSizeBytes = done
                        if (System.currentTimeMillis() - reported >= PROGRESS_INTERVAL_MS) {
                            reported = System.currentTimeMillis()
                            manager.save(this)
                            manager.notify { it.onProgressChange(this, done) }
                        }
                    }
                }
            }
            return false
        } finally {
            connection.disconnect()
        }
    }

    /**
     * An HLS playlist's media files (its URI lines and URI="..." attributes) are downloaded next to it,
     * each whole (a paused one starts over), and the playlist names them locally. True once all are on disk.
     */
    private fun transferSegments(): Boolean {
        if (!file.name.endsWith(".m3u8")) return true
        val playlist = file.readText()
        val uris = playlist.lines().flatMap { line ->
            if (line.startsWith("#")) Regex("URI=\"([^\"]+)\"").findAll(line).map { it.groupValues[1] }.toList()
            else listOf(line.trim()).filter { it.isNotEmpty() }
        }.distinct()
        val targets = uris.map { File(file.parentFile, fileName(it)) }
        manager.addFiles(this, targets)
        var done = file.length() + targets.filter { it.exists() }.sumOf { it.length() }
        downloadedSizeBytes = done
        for ((uri, target) in uris.zip(targets)) {
            if (paused) return false
            if (target.exists()) continue
            val connection = URL(URL(contentURL), uri).openConnection() as HttpURLConnection
            try {
                if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode} for $uri")
                estimatedSizeBytes = maxOf(estimatedSizeBytes, done + connection.contentLengthLong)
                val part = File(target.path + ".part")
                connection.inputStream.use { input ->
                    part.outputStream().use { out ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            if (paused) return false
                            out.write(buffer, 0, input.read(buffer).takeIf { it >= 0 } ?: break)
                        }
                    }
                }
                part.renameTo(target)
                done += target.length()
                downloadedSizeBytes = done
                manager.completeFile(this, target)
                manager.notify { it.onProgressChange(this, done) }
            } finally {
                connection.disconnect()
            }
        }
        val local = uris.zip(targets).fold(playlist) { text, (uri, target) -> if (uri == target.name) text else text.replace(uri, target.name) }
        if (local != playlist) file.writeText(local)
        return true
    }

    /** A track of the item's media; a plain file has one, whose bitrate and size are unknown (0). */
    class Track internal constructor(val bitrate: Long, val width: Int, val height: Int)

    private companion object {
        const val PROGRESS_INTERVAL_MS = 500L

        fun fileName(url: String) =
            Uri.parse(url).lastPathSegment?.replace(Regex("[^A-Za-z0-9._-]"), "_")?.takeIf { it.isNotBlank() } ?: "media"
    }
}
