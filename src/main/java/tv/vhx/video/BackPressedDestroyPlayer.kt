/*
 * Function object that calls destroyPlayer on the player service passed to it.
 */
package tv.vhx.video

import tv.vhx.video.playback.VHXPlayerService

object BackPressedDestroyPlayer : (VHXPlayerService) -> Unit {
  override fun invoke(it:VHXPlayerService) {
    it.destroyPlayer()
  }
}
