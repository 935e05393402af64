package com.valrebex.player.offline

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.offline.DefaultDownloadIndex
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadIndex
import tv.vhx.VHXApplication

/** The player's downloads: ExoPlayer's download index, by download id. */
class DownloadUtil private constructor() {

    val downloadTracker: DownloadIndex by lazy { DefaultDownloadIndex(StandaloneDatabaseProvider(VHXApplication.context)) }

    companion object {
        private val shared by lazy { DownloadUtil() }

        fun getInstance(): DownloadUtil = shared
    }
}

val Download.completed: Boolean get() = state == Download.STATE_COMPLETED
