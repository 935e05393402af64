/*
 * RxJava error fallback that drops any Throwable and returns an empty subtitle list.
 */
package tv.vhx.video

import com.valrebex.player.core.Subtitle
import io.reactivex.functions.Function

object LoadVideoSubtitlesFallback : Function<Throwable, List<Subtitle>> {
  override fun apply(t:Throwable): List<Subtitle> {
    return listOf()
  }
}
