/*
 * Debug-logs the given throwable under a message about stopping downloads.
 */
package tv.vhx.util.download.manager

import tv.vhx.extension.debugLog

internal object LogMigrationError : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        DLManager.debugLog("[ERROR] - Error while stopping downloads", throwable)
    }
}
