package tv.vhx.util.download.manager

import tv.vhx.extension.debugLog

/**
 * Debug-logs the throwable's string form inside a prepareNextVideoToDownload error message.
 */
internal object LogPrepareError : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable): Unit = DLManager.debugLog("[ERROR] prepareNextVideoToDownload $throwable")
}
