/*
 * Turns the downloader's callbacks into steps of the download flow. Metadata that loads without
 * error starts the item. Start, progress, pause, completion and failure then write the item's byte
 * counts and notify the provider. Pause, completion and failure also ask DLManager to prepare the
 * next video. Item ids are strings parsed as Long, and a callback whose id does not parse skips
 * every step that needs a number.
 */
package tv.vhx.util.download.manager

import com.kaltura.dtg.DownloadItem
import com.kaltura.dtg.DownloadStateListener

/**
 * Takes the downloader's callbacks to the download manager ([Provider]): a loaded item starts
 * downloading, its progress and file are recorded in the offline store, and each state change
 * updates the video's status.
 */
class VimeoDownloadStateListener(private val provider: Provider) : DownloadStateListener {

    interface Provider {
        fun onDownloadStarted(videoId: Long)
        fun onDownloadUpdated(videoId: Long)
        fun onDownloadError(videoId: Long?, throwable: Throwable?)
        fun getDownloadTrack(trackList: List<DownloadItem.Track>): DownloadItem.Track?
    }

    override fun onDownloadMetadata(item: DownloadItem, error: Exception?) {
        // A metadata error ends here and is reported with the parsed id, which is null when the
        // item id is not numeric.
        if (error != null) return provider.onDownloadError(item.itemId.toLongOrNull(), error)
        DLManager.contentManager.startItemDownload(item.itemId)
    }

    override fun onTracksAvailable(item: DownloadItem, tracks: List<DownloadItem.Track>) {
        provider.getDownloadTrack(tracks)
    }

    override fun onDownloadStart(item: DownloadItem) {
        // The provider hears of the start before the first progress record, so it knows the video
        // before it gets updates.
        val id = item.itemId.toLongOrNull() ?: return
        provider.onDownloadStarted(id)
        record(item)
    }

    override fun onProgressChange(item: DownloadItem, downloadedBytes: Long) = record(item)

    override fun onDownloadPause(item: DownloadItem) {
        record(item)
        DLManager.prepareNextVideoToDownload()
    }

    override fun onDownloadComplete(item: DownloadItem) {
        val id = item.itemId.toLongOrNull() ?: return
        // The local playback path is saved only when the content manager returns one.
        DLManager.contentManager.getPlaybackURL(item.itemId)?.let { offlineContentApi.updateDownloadPath(id, it) }
        record(item)
        DLManager.downloadSubtitles(id)
        DLManager.prepareNextVideoToDownload()
    }

    override fun onDownloadFailure(item: DownloadItem, error: Exception) {
        record(item)
        provider.onDownloadError(item.itemId.toLongOrNull(), error)
        DLManager.prepareNextVideoToDownload()
    }

    /**
     * Shared by the state callbacks: it stores downloaded and estimated bytes under the numeric
     * id, then tells the provider to refresh; a non-numeric id records nothing.
     */
    private fun record(item: DownloadItem) {
        val id = item.itemId.toLongOrNull() ?: return
        offlineContentApi.updateProgress(id, item.downloadedSizeBytes, item.estimatedSizeBytes)
        provider.onDownloadUpdated(id)
    }
}
