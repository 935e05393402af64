/*
 * Success handler that passes the stored video and the received up-next list to the fragment's
 * setupVideoPager, then calls onFinished.
 */
package tv.vhx.video

import tv.vhx.api.models.video.Video

/**
 * Used at [VideoDetailFragment.loadUpNextAndSetupPager]
 */
class LoadUpNextListLambda(
  private val video: Video,
  private val fragment: VideoDetailFragment,
  private val onFinished: () -> Unit
) : (List<Video>) -> Unit {
  override fun invoke(playListItems: List<Video>) {
    fragment.setupVideoPager(video, playListItems)
    onFinished()
  }
}
