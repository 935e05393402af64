/*
 * Maps an offline video to a Single that refreshes its license using the application context, for
 * use as a flatMap step.
 */
package tv.vhx.util.download.manager

import io.reactivex.Single
import io.reactivex.functions.Function
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.updateLicense

internal object DownloadStartedLicenseUpdater : Function<OfflineVideo, Single<OfflineVideo>> {

    override fun apply(it: OfflineVideo): Single<OfflineVideo> {
        return it.updateLicense(VHXApplication.context)
    }
}
