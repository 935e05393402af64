/*
 * Function object that tears down the passed service's player through destroyPlayer.
 */
package tv.vhx.video

import tv.vhx.video.playback.VHXPlayerService

object LoadNewVideoDestroyPlayer : (VHXPlayerService) -> Unit {
  override fun invoke(player: VHXPlayerService) = player.destroyPlayer()
}
