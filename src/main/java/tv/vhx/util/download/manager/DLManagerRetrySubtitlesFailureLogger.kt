/*
 * Logs one fixed debug message when a subtitle retry fails; the throwable itself is ignored.
 */
package tv.vhx.util.download.manager

import tv.vhx.extension.debugLog

internal object DLManagerRetrySubtitlesFailureLogger : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        DLManager.debugLog("[SUBTITLE] - Download FAILED")
    }
}
