/*
 * Writes a debug log entry for an error raised while updating a download's status.
 */
package tv.vhx.util.download.manager

import tv.vhx.extension.debugLog

internal object HandleExceptionsErrorLogger : (Throwable) -> Unit{
    override fun invoke(it: Throwable) {
        DLManager.debugLog("[ERROR] - Error while updating status", it)
    }
}
