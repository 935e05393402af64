package tv.vhx.util.download.manager

import tv.vhx.extension.debugLog

/**
 * Debug-logs the throwable's text, prefixed with an error tag for prepareNextVideoToDownload.
 */
internal object LogPrepareNextError : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) = DLManager.debugLog("[ERROR] prepareNextVideoToDownload $throwable")
}
