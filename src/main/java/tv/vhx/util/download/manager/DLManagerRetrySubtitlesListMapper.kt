/*
 * Identity mapper for RxJava chains: returns the same subtitle list it receives, with no filtering
 * or copying.
 */
package tv.vhx.util.download.manager

import io.reactivex.functions.Function
import tv.vhx.api.models.video.subtitle.OfflineSubtitle

internal object DLManagerRetrySubtitlesListMapper : Function<List<OfflineSubtitle>, List<OfflineSubtitle>> {
    override fun apply(it: List<OfflineSubtitle>): List<OfflineSubtitle> = it
}
