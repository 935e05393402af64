/*
 * RxJava predicate that lets through only offline videos that are completed and also have DRM.
 */
package tv.vhx.video

import io.reactivex.functions.Predicate
import tv.vhx.api.models.video.OfflineVideo

object LoadVideoDrmPredicate : Predicate<OfflineVideo> {
  override fun test(offlineVideo: OfflineVideo): Boolean {
    return offlineVideo.isCompleted && offlineVideo.hasDrm()
  }
}
