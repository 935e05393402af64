/*
 * Debug-logs a license update failure together with its throwable.
 */
package tv.vhx.util.download.manager

import tv.vhx.extension.debugLog

internal object LogLicenseUpdateError : (Throwable) -> Unit {
    override fun invoke(it: Throwable): Unit = DLManager.debugLog("Failed while updating licenses", it)
}
