/*
 * Debug-logs a failure to pause a download, passing the exception along.
 */
package tv.vhx.util.download.manager

import tv.vhx.extension.debugLog

internal object LogPauseError : (Throwable) -> Unit {
    override fun invoke(exception: Throwable) {
        DLManager.debugLog("[ERROR] - Error while pausing download", exception)
    }
}
