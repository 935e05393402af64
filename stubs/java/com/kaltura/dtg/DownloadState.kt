// Stands in for Kaltura's download-to-go states and listener (com.kaltura.dtg:dtglib, not served).
package com.kaltura.dtg

enum class DownloadState { NEW, INFO_LOADED, IN_PROGRESS, PAUSED, COMPLETED, FAILED }

/** Called on the downloader's threads; each callback does nothing unless overridden. */
interface DownloadStateListener {
    fun onDownloadMetadata(item: DownloadItem, error: Exception?) {}
    fun onTracksAvailable(item: DownloadItem, tracks: List<DownloadItem.Track>) {}
    fun onDownloadStart(item: DownloadItem) {}
    fun onProgressChange(item: DownloadItem, downloadedBytes: Long) {}
    fun onDownloadPause(item: DownloadItem) {}
    fun onDownloadComplete(item: DownloadItem) {}
    fun onDownloadFailure(item: DownloadItem, error: Exception) {}
}
