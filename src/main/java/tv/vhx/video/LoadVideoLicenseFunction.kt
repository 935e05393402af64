/*
 * RxJava Function that maps an offline video to the Single returned by its updateLicense
 * extension, using the Context held since construction.
 */
package tv.vhx.video

import android.content.Context
import io.reactivex.Single
import io.reactivex.functions.Function
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.updateLicense

class LoadVideoLicenseFunction(private val context: Context) : Function<OfflineVideo, Single<OfflineVideo>> {
  override fun apply(offlineVideo: OfflineVideo): Single<OfflineVideo> {
    return offlineVideo.updateLicense(context)
  }
}
