/*
 * Converts a list of API subtitle models into player-core subtitles by calling toSubtitle on each
 * item, keeping their order.
 */
package tv.vhx.video

import io.reactivex.functions.Function
import tv.vhx.api.models.video.subtitle.Subtitle
import com.valrebex.player.core.Subtitle as InternalSubtitle

object LoadVideoSubtitlesMapper : Function<List<Subtitle>, List<InternalSubtitle>> {
  override fun apply(vhxSubtitleList:List<Subtitle>): List<InternalSubtitle> {
    return vhxSubtitleList.map { it.toSubtitle() }
  }
}
