/*
 * Writes a fixed debug message when a subtitle download fails, without the error's details.
 */
package tv.vhx.util.download.manager

import tv.vhx.extension.debugLog

internal object SubtitleDownloadFailureLogger : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        DLManager.debugLog("[SUBTITLE] - Download FAILED")
    }
}
