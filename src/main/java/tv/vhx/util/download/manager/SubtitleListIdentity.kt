/*
 * Returns the given subtitle list as is, serving as an identity Function for Rx operators.
 */
package tv.vhx.util.download.manager

import io.reactivex.functions.Function
import tv.vhx.api.models.video.subtitle.Subtitle

internal object SubtitleListIdentity : Function<List<Subtitle>, List<Subtitle>> {
    override fun apply(it: List<Subtitle>): List<Subtitle> = it
}
