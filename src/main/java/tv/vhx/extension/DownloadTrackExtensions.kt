package tv.vhx.extension

import com.kaltura.dtg.DownloadItem

/**
 * How well a track fits the preferred minimum bitrate: the lowest bitrate at or above it scores best,
 * and below it the highest.
 */
fun DownloadItem.Track.score(minBitrate: Int): Long =
        if (bitrate >= minBitrate) Long.MAX_VALUE - bitrate else bitrate - minBitrate
