package tv.vhx.video

import tv.vhx.api.models.video.Video
import tv.vhx.video.playback.VHXPlayerService

/**
 * Used at [VideoDetailFragment.loadUpNextAndSetupPager]
 */
class LoadUpNextCastPlaylistLambda(
  private val video: Video,
  private val fragment: VideoDetailFragment,
  private val onFinished: () -> Unit
) : (VHXPlayerService) -> Unit {
  /**
   * toList hands the pager a List; onFinished runs only after setupVideoPager returns.
   */
  override fun invoke(player: VHXPlayerService) {
    // It makes use of the current cast playlist
    fragment.setupVideoPager(video, player.castPlaylist.toList())
    onFinished()
  }
}
