package tv.vhx.util.download.manager

import io.reactivex.functions.Predicate

/**
 * Passes only when the running-download count is zero or negative.
 */
internal object NoRunningDownloadsPredicate : Predicate<Int> {
    override fun test(count: Int) = count < 1
}
