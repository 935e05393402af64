/*
 * Error handler that ignores the throwable, sets up the fragment's video pager with an empty
 * up-next list, then calls onFinished.
 */
package tv.vhx.video

import tv.vhx.api.models.video.Video

/**
 * Used at [VideoDetailFragment.loadUpNextAndSetupPager]
 */
class LoadUpNextErrorLambda(
  private val video: Video,
  private val fragment: VideoDetailFragment,
  private val onFinished: () -> Unit
) : (Throwable) -> Unit {
  override fun invoke(throwable: Throwable) {
    fragment.setupVideoPager(video, listOf())
    onFinished()
  }
}
