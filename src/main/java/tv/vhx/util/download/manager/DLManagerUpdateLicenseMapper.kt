/*
 * RxJava mapper that turns each offline video into the Single from updateLicense, using the
 * Context given at construction.
 */
package tv.vhx.util.download.manager

import android.content.Context
import io.reactivex.Single
import io.reactivex.functions.Function
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.updateLicense

internal class DLManagerUpdateLicenseMapper constructor(private val context: Context) : Function<OfflineVideo, Single<OfflineVideo>> {
    override fun apply(it: OfflineVideo): Single<OfflineVideo> = it.updateLicense(context)
}
